package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.data.ChatProject
import com.eldarix.sonoscope.data.StoredMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Persists the working transcript, reloads the active project if it is this one, refreshes the
 * project list and records the project's attachments as last sent.
 */
internal class AssistantViewModelLaunchExchangeStoreReplyClosure(
    private val viewModel: AssistantViewModel,
    private val project: ChatProject,
    private val working: List<StoredMessage>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Persisted first so the reload and the list below read the stored reply.
        viewModel.persistMessages(project.id, working)
        // Reloads only if this project is still active, so a user who switched chats stays put.
        viewModel.active.value?.let { if (it.id == project.id) viewModel.active.value = viewModel.chatStore.get(project.id) }
        viewModel.projects.value = viewModel.chatStore.list()
        // toSet copies attachedIds, so later attachment changes do not alter this record.
        viewModel.attachMutex.withLock { viewModel.lastSentAttachments[project.id] = project.attachedIds.toSet() }
    }
}
