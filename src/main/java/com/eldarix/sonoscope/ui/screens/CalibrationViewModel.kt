/*
 * Holds calibration-screen state in state flows and sends every change through edit, which runs a
 * store mutation on the IO dispatcher under a mutex, then republishes the list, the selection and
 * the curve resolved for the current mic key. importFile reads the picked file's display name and
 * text, hands them to the store, sets parseError when nothing comes back, then refreshes.
 * setMicKey refreshes only when the key changes, so the resolved curve follows the mic in use.
 */
package com.eldarix.sonoscope.ui.screens

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.eldarix.sonoscope.data.Calibration
import com.eldarix.sonoscope.data.CalibrationEntry
import com.eldarix.sonoscope.data.CalibrationStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalibrationViewModel(app: Application) : AndroidViewModel(app) {

    private val store = CalibrationStore(app)

    val entries = MutableStateFlow<List<CalibrationEntry>>(emptyList())
    val selectedId = MutableStateFlow<String?>(null)
    val parseError = MutableStateFlow(false)

    /** mic key currently in use + the resolved active calibration (resolution preview). */
    val micKey = MutableStateFlow<String?>(null)
    val activeId = MutableStateFlow<String?>(null)
    val activeCurve = MutableStateFlow<Calibration?>(null)

    /** Serializes [edit]s, so one edit's store write and publish never interleave with another's. */
    private val editMutex = Mutex()

    init { refresh() }

    fun setMicKey(key: String?) {
        // Returning early on an unchanged key skips a redundant store pass.
        if (micKey.value == key) return
        micKey.value = key
        refresh()
    }

    private fun refresh() = edit { }

    /** Import a calibration file from the picker uri. */
    fun importFile(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            val name = ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && col >= 0) c.getString(col) else null
            } ?: "calibration"
            // runCatching turns a read failure into null, so text is null both for a thrown error
            // and for a null stream.
            val text = runCatching {
                ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }.getOrNull()
            val imported = text?.let { store.`import`(name, it) }
            // True whenever the text could not be read or the store's import returned null; the
            // refresh below runs in both cases.
            parseError.value = imported == null
            refresh()
        }
    }

    fun reload() = edit { }

    fun select(id: String?) = edit { store.setSelected(id) }
    fun bind(id: String, micKey: String?, micName: String?) = edit { store.setBinding(id, micKey, micName) }
    fun rename(id: String, name: String) = edit { store.rename(id, name) }
    fun remove(id: String) = edit { store.remove(id) }

    /** Run a store mutation off the main thread, then refresh list, selection and
     *  the resolved active curve in one shot. */
    private fun edit(block: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            editMutex.withLock {
                block()
                entries.value = store.list()
                selectedId.value = store.selectedId()
                // micKey is read inside the lock, so a refresh queued by setMicKey resolves
                // against the new key.
                val resolved = store.resolve(micKey.value)
                activeId.value = resolved?.id
                // Stays null when no entry resolves for the key; otherwise the curve is loaded by
                // the resolved id.
                activeCurve.value = resolved?.let { store.load(it.id) }
            }
        }
    }
}
