/*
 * Creates a named chat and attaches every stored measurement whose `projectId` matches the given
 * one, then refreshes the chat list and makes the new chat active. A null `projectId` attaches
 * nothing.
 */
package com.eldarix.sonoscope.ui.screens

import kotlinx.coroutines.CoroutineScope

internal class AssistantViewModelNewChatClosure(
    val projectId: String?,
    val viewModel: AssistantViewModel,
    val name: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val selectedMeasurements =
            projectId?.let { id ->
                viewModel.measurementStore
                    .list()
                    .filter { measurement -> measurement.projectId == id }
                    .map { measurement -> measurement.id }
                    .toSet()
            }.orEmpty()

        val created = viewModel.chatStore.create(
            name = name,
            projectId = projectId,
            attachedIds = selectedMeasurements,
        )
        viewModel.projects.value = viewModel.chatStore.list()
        // Falls back to the newly created record when `prepareConversation` returns null.
        viewModel.active.value = viewModel.prepareConversation(created.id) ?: created
    }
}
