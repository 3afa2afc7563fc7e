package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.data.ChatProject

import kotlinx.coroutines.CoroutineScope

// Renames the project (keeping the old name when the new one is blank), saves it,
// then refreshes the active project and the project list.
internal class AssistantViewModelRenameActiveClosure(
    private val project: ChatProject,
    private val name: String,
    private val model: AssistantViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        project.name = name.ifBlank { project.name }
        model.chatStore.save(project)
        // Read back from the store after saving, so the active project and list show exactly what
        // was persisted.
        model.active.value = model.chatStore.get(project.id)
        model.projects.value = model.chatStore.list()
    }
}
