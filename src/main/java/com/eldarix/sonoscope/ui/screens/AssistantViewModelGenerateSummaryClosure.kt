/*
 * Runs one summary request: it builds measurement context on the IO dispatcher, appends the
 * summary instruction to the project's messages, and sends them through the backend or directly
 * through AiClient, depending on the provider setting. The reply goes to summaryMd, a failure code
 * goes to error, and summarizing is cleared in every case.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.ai.AiClient
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.ai.ChatMessage
import com.eldarix.sonoscope.data.ChatProject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the assistant for a summary of the project's conversation, with the attached
 * measurements as context, and publishes it as `summaryMd`.
 */
internal class AssistantViewModelGenerateSummaryClosure(
    private val project: ChatProject,
    private val viewModel: AssistantViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val context = withContext(Dispatchers.IO) { AiClient.measurementContext(viewModel.attachedMeasurements()) }
            // The instruction is appended last, so it is the newest user turn.
            val request = project.messages.map { ChatMessage(it.role, it.content) } +
                ChatMessage("user", AiClient.SUMMARY_INSTRUCTION)

            // Only the exact provider value "vip" goes through the backend; any other value uses
            // the direct config.
            val reply = if (viewModel.settings.aiProvider.value == "vip") {
                BackendClient.chat(
                    viewModel.settings.backendUrl.value,
                    viewModel.settings.vipToken.value,
                    request,
                    context,
                ).also { it.account?.let(viewModel::applyAccountCache) }.reply
            } else {
                val config = viewModel.aiConfig()
                // On this path the context rides on the system prompt instead of being passed
                // separately.
                val system = AiClient.SYSTEM_PROMPT + context
                AiClient.chat(config, system, request)
            }
            viewModel.summaryMd.value = reply
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as an error.
            throw e
        } catch (e: Exception) {
            viewModel.error.value = viewModel.failureCode(e)
        } finally {
            // Runs on success, failure and cancellation alike.
            viewModel.summarizing.value = false
        }
    }
}
