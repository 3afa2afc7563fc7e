/*
 * Drives the calibration screen from CalibrationViewModel's flows: entries, selected and active
 * ids, the active curve and an import parse error are collected as state. Every user action on the
 * library calls back into the model: select, bind, rename, remove and import. The connected mic's
 * key is pushed into the model whenever it changes, and the active curve is charted at the top.
 * Opening the reference-mic calibration replaces the whole screen until it exits. The model then
 * reloads. Per-entry dialogs are opened from flags kept for each entry.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.audio.MicDevice
import com.eldarix.sonoscope.data.CalibrationEntry
import com.eldarix.sonoscope.ui.MicStatusCard
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.charts.ResponseChart
import com.eldarix.sonoscope.ui.charts.ResponseSeries
import com.eldarix.sonoscope.ui.displayName
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.rememberMicStatus
import com.eldarix.sonoscope.ui.theme.LocalChartColors

/**
 * Mic calibration: the calibration library (import, use, bind, rename, delete), the curve that applies to
 * the current mic, and the entry to the reference-mic calibration.
 */
@Composable
fun CalibrationScreen(embedded: Boolean, model: CalibrationViewModel = viewModel()) {
    val s = LocalStrings.current
    val lib = s.ext.calLib
    val rc = s.ext.refCal
    // The flag is saved across configuration changes, so the reference calibration stays open
    // after a rotation. While it is open, the early return means the rest of this screen is not
    // composed at all.
    var refCalOpen by rememberSaveable { mutableStateOf(false) }
    if (refCalOpen) {
        // Both the back gesture and an explicit exit close the reference calibration and reload
        // the model, so the library shown afterwards is read again.
        BackHandler { refCalOpen = false; model.reload() }
        RefCalScreen(onExit = { refCalOpen = false; model.reload() })
        return
    }

    val entries by model.entries.collectAsStateWithLifecycle()
    val selectedId by model.selectedId.collectAsStateWithLifecycle()
    val activeId by model.activeId.collectAsStateWithLifecycle()
    val activeCurve by model.activeCurve.collectAsStateWithLifecycle()
    val parseError by model.parseError.collectAsStateWithLifecycle()
    val c = LocalChartColors.current
    val mic = rememberMicStatus()
    // The effect is keyed on the connected mic's key, so setMicKey runs once per change. That
    // includes null when no device is reported.
    LaunchedEffect(mic.device?.key) { model.setMicKey(mic.device?.key) }
    // A cancelled document pick yields a null uri, which is ignored. The outcome of parsing
    // reaches the screen through parseError.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importFile(uri)
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        if (!embedded) {
            ScreenHeader(s.toolCalTitle, s.calSubtitle, s.helpCal)
            Spacer(Modifier.height(20.dp))
        }
        MicStatusCard()
        Spacer(Modifier.height(12.dp))

        // The value is copied to a local so the null check smart-casts, because a delegated
        // property cannot be smart-cast.
        val curve = activeCurve
        if (curve != null) {
            Text(curve.name, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            ResponseChart(
                listOf(ResponseSeries(curve.name, c.series1, curve.freqs, curve.gainsDb)),
                Modifier.fillMaxWidth().height(200.dp),
            )
        } else {
            // There are two empty cases. An empty library gets the "none loaded" text, while a
            // non-empty library with no active curve gets the "none active" text.
            Text(
                if (entries.isEmpty()) s.calNoneLoaded else lib.noneActive,
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(20.dp))
        Text(lib.libraryTitle, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The dialog flags are remembered per position inside the loop and keyed by entry.id. If a
        // different entry lands at a position after an add or delete, its flags start closed
        // instead of inheriting the old ones.
        entries.forEach { entry ->
            val showBind = remember(entry.id) { mutableStateOf(false) }
            val showRename = remember(entry.id) { mutableStateOf(false) }
            val showDelete = remember(entry.id) { mutableStateOf(false) }
            val isSelected = entry.id == selectedId
            Card(Modifier.fillMaxWidth()) {
                // Tapping the selected entry passes null to select, so a second tap clears the
                // selection. The trailing (this) invokes the returned content with the card's
                // scope as its receiver.
                CalibrationScreenCalibrationCardClosure(
                    entry, s, entry.id == activeId, lib, isSelected,
                    { model.select(if (isSelected) null else entry.id) },
                    showBind, showRename, showDelete,
                )(this)
            }
            Spacer(Modifier.height(8.dp))
            // The bind dialog gets every mic the status helper knows. A choice is handed to the
            // model with the key and display name, and then the dialog closes.
            if (showBind.value) BindDialog(entry, mic.all, onDismiss = { showBind.value = false }) { key, name ->
                model.bind(entry.id, key, name)
                showBind.value = false
            }
            if (showRename.value) RenameDialog(entry, onDismiss = { showRename.value = false }) {
                model.rename(entry.id, it)
                showRename.value = false
            }
            if (showDelete.value) AlertDialog(
                onDismissRequest = { showDelete.value = false },
                title = { Text(lib.deleteTitle) },
                text = { Text(String.format(lib.deleteConfirmFmt, entry.name)) },
                confirmButton = {
                    TextButton(onClick = { model.remove(entry.id); showDelete.value = false }) { Text(s.delete) }
                },
                dismissButton = { TextButton(onClick = { showDelete.value = false }) { Text(s.cancel) } },
            )
        }

        // Any MIME type can be picked, and a file that fails to parse shows up as parseError
        // below. Once entries exist, the label switches to importing another.
        Button(onClick = { picker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
            Text(if (entries.isEmpty()) s.calImport else lib.importAnother)
        }
        if (parseError) {
            Spacer(Modifier.height(8.dp))
            Text(s.calParseError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))
        Text(s.calFormatNote, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(20.dp))
        // The whole card is clickable and only flips refCalOpen. The next composition then takes
        // the early-return branch at the top.
        Card(Modifier.fillMaxWidth().clickable { refCalOpen = true }) {
            Column(Modifier.padding(16.dp)) {
                Text(rc.entry, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(rc.entryDesc, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Binds [entry] to one of the connected mics, or to none; a bound mic that is unplugged stays listed. */
@Composable
private fun BindDialog(
    entry: CalibrationEntry,
    mics: List<MicDevice>,
    onDismiss: () -> Unit,
    onBind: (key: String?, name: String?) -> Unit,
) {
    val s = LocalStrings.current
    val lib = s.ext.calLib
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(lib.bindTitle) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(lib.bindHint, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // The "none" row is selected when the entry has no mic key. Choosing it unbinds by
                // passing null for both key and name.
                BindRow(lib.bindNone, entry.micKey == null) { onBind(null, null) }
                mics.forEach { dev ->
                    val name = dev.displayName(s)
                    BindRow(name, entry.micKey == dev.key) { onBind(dev.key, name) }
                }
                // A bound mic that is not connected still gets a selected row, labeled with its
                // saved name or else its key. Tapping that row only closes the dialog and leaves
                // the binding unchanged.
                if (entry.micKey != null && mics.none { it.key == entry.micKey }) {
                    BindRow(
                        String.format(lib.boundToFmt, entry.micName ?: entry.micKey) + " · " + lib.micNotConnected,
                        true,
                    ) { onDismiss() }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}

@Composable
private fun BindRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun RenameDialog(entry: CalibrationEntry, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    val s = LocalStrings.current
    // The name starts from the entry's current name and resets if the dialog is shown for a
    // different entry id.
    var name by remember(entry.id) { mutableStateOf(entry.name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.ext.calLib.renameTitle) },
        text = { OutlinedTextField(name, { name = it }, label = { Text(s.nameLabel) }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onRename(name) }, enabled = name.isNotBlank()) { Text(s.save) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}
