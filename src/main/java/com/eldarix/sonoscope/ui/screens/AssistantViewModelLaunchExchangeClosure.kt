/*
 * Runs one chat exchange. It applies `mutate` to a copy of the project's messages, optionally
 * saves that copy, and updates the on-screen preview. It then loads the measurement context on the
 * IO dispatcher and streams a reply from either `BackendClient` or `AiClient`, appending each
 * delta to `viewModel.streaming`. The shared `finished` flag gates the throttled partial saves
 * that `emitDelta` launches, and `invoke`'s `finally` block resets the sending and streaming state
 * whether the exchange succeeds, fails or is cancelled.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.lifecycle.viewModelScope

import com.eldarix.sonoscope.ai.AiClient
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.ai.ChatMessage
import com.eldarix.sonoscope.data.ChatProject
import com.eldarix.sonoscope.data.StoredMessage
import com.eldarix.sonoscope.service.KeepAlive

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AssistantViewModelLaunchExchangeClosure(
    val project: ChatProject,
    val mutate: (MutableList<StoredMessage>) -> Unit,
    val persistMutation: Boolean,
    val viewModel: AssistantViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Created here rather than in `exchange` so that the `finally` block can set it even when
        // `exchange` throws.
        val finished = AtomicBoolean(false)
        try {
            exchange(scope, finished)
        } finally {
            finished.set(true)
            // This also runs when `exchange` failed before reaching `KeepAlive.start`.
            KeepAlive.stop(viewModel.getApplication())
            viewModel.sending.value = false
            viewModel.streaming.value = null
        }
    }

    private suspend fun exchange(scope: CoroutineScope, finished: AtomicBoolean) {
        // All edits and the final reply go to this copy, not to `project.messages`.
        val baseMessages = project.messages.toMutableList()
        try {
            mutate(baseMessages)
            if (persistMutation) {
                withContext(
                    Dispatchers.IO,
                    AssistantViewModelLaunchExchangePersistMutationClosure(viewModel, project, baseMessages),
                )
            }
            // The preview is replaced only if the user is still viewing this project.
            if (viewModel.active.value?.id == project.id) {
                viewModel.active.value = viewModel.preview(project, baseMessages)
            }
            val context: String = withContext(
                Dispatchers.IO,
                AssistantViewModelLaunchExchangeMeasurementCtxClosure(viewModel),
            )
            val chatHistory = baseMessages.map { ChatMessage(it.role, it.content) }
            // Cleared before the first delta, because `emitDelta` appends to whatever value is
            // already there.
            viewModel.streaming.value = null
            KeepAlive.start(viewModel.getApplication())
            // Starts at 0, so the first non-empty delta always triggers a save. For example, after
            // a save at t, a delta at t+1.0 s is skipped and one at t+1.6 s is saved.
            var lastEmit = 0L
            val emitDelta: (String) -> Unit = { delta ->
                viewModel.streaming.value = (viewModel.streaming.value.orEmpty()) + delta
                val now = System.currentTimeMillis()
                val snapshot = viewModel.streaming.value.orEmpty()
                // Save the partial reply at most every 1.5 s while the stream is running.
                if (!finished.get() && snapshot.isNotEmpty() && now - lastEmit > 1_500) {
                    lastEmit = now
                    viewModel.viewModelScope.launch(
                        Dispatchers.IO,
                        block = AssistantViewModelLaunchExchangeAppendDeltaClosure(
                            finished,
                            viewModel,
                            project,
                            baseMessages,
                            snapshot,
                        ),
                    )
                }
            }
            // The "vip" provider sends the history and the context separately and may return
            // account data, which is cached on the view model. Other providers get the context
            // appended to `SYSTEM_PROMPT`.
            val answer = if (viewModel.settings.aiProvider.value == "vip") {
                BackendClient.chatStream(
                    viewModel.settings.backendUrl.value,
                    viewModel.settings.vipToken.value,
                    chatHistory,
                    context,
                    emitDelta,
                ).also { result ->
                    result.account?.let { account ->
                        viewModel.applyAccountCache(account)
                    }
                }.reply
            } else {
                AiClient.chatStream(
                    viewModel.aiConfig(),
                    AiClient.SYSTEM_PROMPT + context,
                    chatHistory,
                    emitDelta,
                )
            }
            // Set before the full reply is stored, so `emitDelta` launches no further partial
            // saves.
            synchronized(finished) { finished.set(true) }
            baseMessages.add(StoredMessage(role = "assistant", content = answer))
            withContext(
                Dispatchers.IO,
                AssistantViewModelLaunchExchangeStoreReplyClosure(viewModel, project, baseMessages),
            )
        } catch (error: CancellationException) {
            // When the mutation wasn't saved, the active chat is reloaded by id, because the
            // preview above was built from the unsaved list. Rethrowing lets cancellation
            // propagate.
            if (!persistMutation) viewModel.reloadActive(project.id)
            throw error
        } catch (error: Exception) {
            // A failure after the scope stopped is handled like a cancellation, so no error is
            // shown.
            if (!scope.isActive) {
                if (!persistMutation) viewModel.reloadActive(project.id)
                return
            }
            // Otherwise the failure code is shown and the chat is reloaded, whatever the value of
            // `persistMutation`.
            viewModel.error.value = viewModel.failureCode(error)
            viewModel.reloadActive(project.id)
        }
    }
}
