/*
 * Runs as one suspend step of an exchange and writes the given working message list under the
 * project's id through the view model. Unlike the reply-storing step, it does no reload or list
 * refresh.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.data.ChatProject
import com.eldarix.sonoscope.data.StoredMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Persists the working transcript of the project.
 */
internal class AssistantViewModelLaunchExchangePersistMutationClosure(
    private val viewModel: AssistantViewModel,
    private val project: ChatProject,
    private val working: List<StoredMessage>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.persistMessages(project.id, working)
    }
}
