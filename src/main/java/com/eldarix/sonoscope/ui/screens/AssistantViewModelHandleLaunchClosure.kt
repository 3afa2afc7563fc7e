package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.ui.AssistantLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Opens the session named by the launch request, or creates one with the measurement attached.
 * Attaches the measurement, prefills the composer and makes the session active.
 */
internal class AssistantViewModelHandleLaunchClosure(
    private val req: AssistantLaunch.Request,
    private val viewModel: AssistantViewModel,
    private val newSessionName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A new session starts with the measurement attached, so the add below only changes
        // sessions named by the request.
        val sid = req.sessionId ?: viewModel.chatStore.create(
            newSessionName,
            null,
            setOf(req.measurementId),
        ).id
        // Check and add run under the mutex so concurrent attaches cannot add the same id twice.
        viewModel.attachMutex.withLock {
            // An unknown session id leaves attachments untouched.
            viewModel.chatStore.get(sid)?.let { project ->
                if (req.measurementId !in project.attachedIds) {
                    project.attachedIds.add(req.measurementId)
                    viewModel.chatStore.save(project)
                }
                viewModel.autoAttachDismissed.remove(sid + ":" + req.measurementId)   // explicit launch re-arms
            }
        }
        viewModel.projects.value = viewModel.chatStore.list()
        req.prefill?.let { viewModel.pendingPrefill.value = sid to it }
        viewModel.active.value = viewModel.prepareConversation(sid)
        viewModel.error.value = null

        // For a newly created session, remove the measurement from its last-sent attachments;
        // a session named by the request keeps its bookkeeping.
        if (req.sessionId == null) {
            viewModel.attachMutex.withLock {
                val sent = viewModel.lastSentAttachments[sid] ?: emptySet()
                // The measurement is then not counted as already sent.
                viewModel.lastSentAttachments[sid] = sent - req.measurementId
            }
        }
    }
}
