/*
 * Backs a screen of saved measurements and their projects, exposing both as state flows filled
 * from the stores on the IO dispatcher. Each store change (rename, delete, project assignment,
 * project create, rename or delete) is followed by refresh(), which reloads the list, trims the
 * selection, reloads the selection's full records and finally reloads projects. The selection
 * holds ids, while selectedFull holds the matching full records.
 */
package com.eldarix.sonoscope.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.Project
import com.eldarix.sonoscope.data.ProjectStore
import com.eldarix.sonoscope.data.SavedMeasurement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SavedViewModel(app: Application) : AndroidViewModel(app) {

    private val store = MeasurementStore(app)
    private val projectStore = ProjectStore(app)

    val items = MutableStateFlow<List<SavedMeasurement>>(emptyList())
    val selectedIds = MutableStateFlow<List<String>>(emptyList())
    /** Full records of the selection, loaded off the UI thread. */
    val selectedFull = MutableStateFlow<List<SavedMeasurement>>(emptyList())
    val projects = MutableStateFlow<List<Project>>(emptyList())

    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val list = store.list()
            items.value = list
            // Selected ids whose measurement is no longer listed are dropped, so selecting [a, b]
            // and then deleting b leaves [a].
            selectedIds.update { ids -> ids.filter { id -> list.any { it.id == id } } } // keeps a concurrent toggle
            loadSelected()
            projects.value = projectStore.list()
        }
    }

    /** Full measurement for a single item, off the main thread. */
    suspend fun fullMeasurement(id: String): SavedMeasurement? =
        withContext(Dispatchers.IO) { store.get(id) }

    fun rename(id: String, newName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            store.rename(id, newName)
            refresh()
        }
    }

    /**
     * Updates the ids at once on the calling thread; the full records follow from a separate IO
     * load.
     */
    fun toggle(id: String) {
        val current = selectedIds.value
        selectedIds.value = when {
            id in current -> current - id
            // At most three items can be selected, so a fourth id is ignored while three are
            // chosen.
            current.size < 3 -> current + id
            else -> current
        }
        viewModelScope.launch(Dispatchers.IO) { loadSelected() }
    }

    /** Loads the selection's full records; a load whose selection changed meanwhile leaves it to the newer one. */
    private fun loadSelected() {
        val ids = selectedIds.value
        // Ids for which store.get returns null are skipped, so full can be shorter than ids.
        val full = ids.mapNotNull(store::get)
        if (selectedIds.value == ids) selectedFull.value = full
    }

    fun delete(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            store.delete(id)
            refresh()
        }
    }

    fun assignProject(id: String, projectId: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            store.assignProject(id, projectId)
            refresh()
        }
    }

    suspend fun createProject(name: String): String =
        withContext(Dispatchers.IO) {
            val p = projectStore.create(name)
            // refresh() only launches its reload, so the new id can be returned before items and
            // projects are updated.
            refresh()
            p.id
        }

    fun renameProject(id: String, newName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            projectStore.rename(id, newName)
            refresh()
        }
    }

    fun deleteProject(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            projectStore.delete(id)
            // Measurements assigned to the deleted project are reassigned to no project.
            store.list().forEach { if (it.projectId == id) store.assignProject(it.id, null) }
            refresh()
        }
    }
}
