/*
 * Shows saved measurements as a two-level library: a root list of project folders plus an
 * Ungrouped folder, and inside a folder its measurement rows. Lists, selection and projects come
 * from SavedViewModel flows. Each user action sets a nullable piece of state, and the matching
 * dialog at the end of SavedScreen shows while that state is non-null; confirming calls the model
 * and clears the state. The openFolder state picks which level is drawn. FolderRow draws one
 * folder card, and RenameDialog handles the text input for both measurement and project renames.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.data.Project
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.ui.MeasurementDetailDialog
import com.eldarix.sonoscope.ui.ProjectPicker
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.charts.ChartLegend
import com.eldarix.sonoscope.ui.charts.ResponseChart
import com.eldarix.sonoscope.ui.charts.ResponseSeries
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.theme.LocalChartColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Folder key for measurements whose projectId is null: both the folder filter and the root counts
 * map null to this value with `?: UNGROUPED`, so the Ungrouped folder is opened, counted and
 * matched through the same key as a project id.
 */
private const val UNGROUPED = ""

/**
 * Library screen: a root view of folders, one per project, plus a built-in
 * "Ungrouped" bucket for measurements without a project. Opening a folder
 * lists only its own measurements, with a back action. Measurements stay
 * multi-selectable (with the overlay chart) in any folder; projects can be
 * renamed and deleted from the folders view, and created or deleted from the
 * move dialog.
 */
@Composable
fun SavedScreen(model: SavedViewModel = viewModel()) {
    val s = LocalStrings.current
    val items by model.items.collectAsStateWithLifecycle()
    val selectedIds by model.selectedIds.collectAsStateWithLifecycle()
    val projects by model.projects.collectAsStateWithLifecycle()
    val c = LocalChartColors.current
    // Both formatters are remembered so they are built once rather than on every recomposition;
    // this one adds the time and is used on measurement rows, while folderDateFmt (date only) is
    // used in folder summaries.
    val dateFmt = remember { SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault()) }
    val folderDateFmt = remember { SimpleDateFormat("MMM d, yyyy", Locale.getDefault()) }
    /** null = root folders view; otherwise the opened folder. [UNGROUPED] is a
     *  valid id (measurements with no project), so the root view is null
     *  rather than a sentinel. Saveable so it survives configuration changes. */
    var openFolder by rememberSaveable { mutableStateOf<String?>(null) }
    // Each pending* value names the item its dialog acts on; non-null shows the dialog. Unlike
    // openFolder they use plain remember, so an open dialog closes on a configuration change.
    var pendingDelete by remember { mutableStateOf<SavedMeasurement?>(null) }
    var pendingRename by remember { mutableStateOf<SavedMeasurement?>(null) }
    var pendingMove by remember { mutableStateOf<SavedMeasurement?>(null) }
    var detailMeasurement by remember { mutableStateOf<SavedMeasurement?>(null) }
    var pendingProjectRename by remember { mutableStateOf<Project?>(null) }
    var pendingProjectDelete by remember { mutableStateOf<Project?>(null) }

    // Keyed on Unit, so the refresh runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { model.refresh() }

    // Hardware/system back navigates up within the library (folder -> root).
    BackHandler(enabled = openFolder != null) { openFolder = null }

    // If the open folder's project no longer exists, return to the root view
    // instead of stranding an empty folder. Ungrouped ([UNGROUPED]) always stays.
    LaunchedEffect(projects, openFolder) {
        // Copied to a local so the null and key checks smart-cast. Example: folder "p1" is open
        // and its project is deleted through the move dialog; projects no longer contains "p1", so
        // the view returns to the root.
        val f = openFolder
        if (f != null && f != UNGROUPED && projects.none { it.id == f }) openFolder = null
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(title = s.libTitle, subtitle = s.libSubtitle, helpText = s.helpLibrary)
        Spacer(Modifier.height(12.dp))

        // The empty placeholder needs both lists empty; with projects but no measurements the root
        // still lists folders, each showing a count of 0.
        if (items.isEmpty() && projects.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.FolderOpen, contentDescription = null,
                    modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.secondary)
                Spacer(Modifier.height(12.dp))
                Text(
                    s.emptyLibrary,
                    color = MaterialTheme.colorScheme.secondary,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Collected only in the non-empty branch, since the chart and folder views are the
            // only consumers.
            val selectedFull by model.selectedFull.collectAsStateWithLifecycle()
            // Multi-select charting stays available regardless of nesting level.
            if (selectedFull.isNotEmpty()) {
                // Colours cycle by selection order: with four selected, index 3 maps to 3 % 3 = 0
                // and reuses series1.
                val palette = listOf(c.series1, c.series2, c.series3)
                val series = selectedFull.mapIndexed { index, m ->
                    ResponseSeries(
                        label = m.name,
                        color = palette[index % palette.size],
                        freqs = m.freqs,
                        magsDb = ResponseAnalyzer.smooth(m.magsDb, octaveFraction = 1f / 6f),
                    )
                }
                // A legend is drawn only when it is needed to tell overlaid curves apart.
                if (series.size > 1) {
                    ChartLegend(series)
                    Spacer(Modifier.height(8.dp))
                }
                ResponseChart(series, modifier = Modifier.fillMaxWidth().height(260.dp))
                Spacer(Modifier.height(4.dp))
                Text(s.smoothedHint, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary)
                Spacer(Modifier.height(12.dp))
            }

            val openFolderId = openFolder
            if (openFolderId != null) {
                // --- Inside a folder: breadcrumb (also hardware back) + items ---
                val folderName = projects.firstOrNull { it.id == openFolderId }?.name ?: s.ungrouped
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { openFolder = null }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.close)
                    }
                    Icon(Icons.Filled.Folder, contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    Text(folderName, style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f))
                }
                Text(
                    s.openDetailHint,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
                )
                // The same null-to-UNGROUPED mapping as the root counts, so a folder lists exactly
                // the items counted on its card.
                val folderItems = items.filter { (it.projectId ?: UNGROUPED) == openFolderId }
                if (folderItems.isEmpty()) {
                    Text(
                        s.emptyFolder,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                folderItems.forEach { m ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox selects the measurement for the overlay
                        // chart; tapping the name and date opens the detail view.
                        Checkbox(
                            checked = m.id in selectedIds,
                            onCheckedChange = { model.toggle(m.id) },
                        )
                        Column(modifier = Modifier.weight(1f)
                            .clickable { detailMeasurement = m }) {
                            Text(m.name, style = MaterialTheme.typography.bodyLarge)
                            // The date is interpolated first, then format fills %.1f with
                            // flatnessDb; for example 1.26 renders as "±1.3 dB".
                            Text(
                                "${dateFmt.format(Date(m.timestamp))} · ±%.1f dB".format(m.flatnessDb),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.secondary,
                            )
                        }
                        IconButton(onClick = { pendingMove = m }) {
                            Icon(
                                Icons.AutoMirrored.Filled.DriveFileMove,
                                contentDescription = "${s.moveToProject} ${m.name}",
                                tint = MaterialTheme.colorScheme.secondary,
                            )
                        }
                        IconButton(onClick = { pendingRename = m }) {
                            Icon(
                                Icons.Filled.Edit,
                                contentDescription = "${s.rename} ${m.name}",
                                tint = MaterialTheme.colorScheme.secondary,
                            )
                        }
                        IconButton(onClick = { pendingDelete = m }) {
                            Icon(
                                Icons.Filled.Delete,
                                contentDescription = "${s.delete} ${m.name}",
                                tint = MaterialTheme.colorScheme.secondary,
                            )
                        }
                    }
                }
            } else {
                // --- Root: one folder per project, then the Ungrouped bucket ---
                val counts = items.groupingBy { it.projectId ?: UNGROUPED }.eachCount()
                // maxOf cannot fail here, because groupBy never produces an empty group.
                val newestByFolder = items.groupBy { it.projectId ?: UNGROUPED }
                    .mapValues { (_, list) -> list.maxOf { it.timestamp } }
                // Projects are sorted case-insensitively by a locale-independent lowercase, and
                // Ungrouped is always added after them as the last card.
                projects.sortedBy { it.name.lowercase(Locale.ROOT) }.forEach { p ->
                    FolderRow(
                        name = p.name,
                        count = counts[p.id] ?: 0,
                        newestDate = newestByFolder[p.id]?.let { folderDateFmt.format(Date(it)) },
                        onClick = { openFolder = p.id },
                        // Created spaces get the same management as their contents: rename/delete.
                        onRename = { pendingProjectRename = p },
                        onDelete = { pendingProjectDelete = p },
                    )
                }
                // Null callbacks make FolderRow omit the rename and delete buttons for this
                // built-in folder.
                FolderRow(
                    name = s.ungrouped,
                    count = counts[UNGROUPED] ?: 0,
                    newestDate = newestByFolder[UNGROUPED]?.let { folderDateFmt.format(Date(it)) },
                    onClick = { openFolder = UNGROUPED },
                    onRename = null,
                    onDelete = null,
                )
            }
        }
    }

    // Full-detail view: shows the full record once loaded, falling back to the
    // list entry if the full record isn't found.
    detailMeasurement?.let { meta ->
        // Keyed on the id so recomposition reuses the loaded value instead of
        // restarting the suspend call.
        val full by produceState<SavedMeasurement?>(initialValue = null, meta.id) {
            // Falls back to the list entry when the full record is not found, so once loaded the
            // dialog always has something to show; while the call is pending, full is null and no
            // dialog is drawn.
            value = model.fullMeasurement(meta.id) ?: meta
        }
        // projectName is null both for ungrouped measurements and for a projectId that matches no
        // loaded project.
        full?.let { f ->
            MeasurementDetailDialog(
                m = f,
                projectName = f.projectId?.let { id ->
                    projects.firstOrNull { p -> p.id == id }?.name
                },
                onDismiss = { detailMeasurement = null },
            )
        }
    }

    // Confirming runs model.delete and then clears the state; dismissing or cancelling clears it
    // without touching the model.
    pendingDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { model.delete(m.id); pendingDelete = null }) {
                    Text(s.delete)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text(s.cancel) }
            },
            title = { Text(s.deleteTitle) },
            text = { Text("\"${m.name}\" ${s.deleteSuffix}") },
        )
    }

    pendingRename?.let { m ->
        RenameDialog(
            title = s.rename,
            initialName = m.name,
            onDismiss = { pendingRename = null },
            onConfirm = { name -> model.rename(m.id, name); pendingRename = null },
        )
    }

    pendingMove?.let { m ->
        var target by remember(m) { mutableStateOf(m.projectId) }
        AlertDialog(
            onDismissRequest = { pendingMove = null },
            confirmButton = {
                TextButton(onClick = { model.assignProject(m.id, target); pendingMove = null }) {
                    Text(s.moveToProject)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingMove = null }) { Text(s.cancel) }
            },
            title = { Text(s.moveToProject) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    ProjectPicker(
                        projects = projects,
                        selectedId = target,
                        onSelect = { target = it },
                        onCreate = { name -> model.createProject(name) },
                        onDelete = { id -> model.deleteProject(id) },
                    )
                }
            },
        )
    }

    // Shares RenameDialog with measurement renames; only the title and the model call differ.
    pendingProjectRename?.let { p ->
        RenameDialog(
            title = s.renameProject,
            initialName = p.name,
            onDismiss = { pendingProjectRename = null },
            onConfirm = { name -> model.renameProject(p.id, name); pendingProjectRename = null },
        )
    }

    // The model is told only the project id; what becomes of that project's measurements is
    // decided there. An open folder for the project is closed by the projects effect above.
    pendingProjectDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingProjectDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteProject(p.id)
                    pendingProjectDelete = null
                }) { Text(s.delete) }
            },
            dismissButton = {
                TextButton(onClick = { pendingProjectDelete = null }) { Text(s.cancel) }
            },
            title = { Text(s.deleteProjectTitle) },
            text = { Text("\"${p.name}\" — ${s.deleteProjectText}") },
        )
    }
}

/**
 * Draws one folder card with its name and a summary line of item count and newest date; the whole
 * card opens the folder, and the rename and delete buttons appear only when their callbacks are
 * non-null.
 */
@Composable
private fun FolderRow(
    name: String,
    count: Int,
    newestDate: String?,
    onClick: () -> Unit,
    onRename: (() -> Unit)?,
    onDelete: (() -> Unit)?,
) {
    val s = LocalStrings.current
    // The clickable modifier covers the whole card, including the text and chevron; the
    // IconButtons inside handle their own taps.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Folder, contentDescription = null,
                tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleSmall)
                // The date part is added only when present: count 3 with a null newestDate gives
                // "3 " followed by itemsSuffix and no separator.
                val summary = "$count ${s.itemsSuffix}" +
                    (newestDate?.let { " · $it" } ?: "")
                Text(summary, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary)
            }
            // Only real (created) spaces can be managed; Ungrouped is a built-in bucket.
            onRename?.let {
                IconButton(onClick = it) {
                    Icon(Icons.Filled.Edit, contentDescription = "${s.rename} $name",
                        tint = MaterialTheme.colorScheme.secondary)
                }
            }
            onDelete?.let {
                IconButton(onClick = it) {
                    // Uses deleteProjectTitle rather than plain delete, so screen readers announce
                    // a project deletion.
                    Icon(Icons.Filled.Delete, contentDescription = "${s.deleteProjectTitle} $name",
                        tint = MaterialTheme.colorScheme.secondary)
                }
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = null,
                tint = MaterialTheme.colorScheme.secondary)
        }
    }
}

/** One-field rename dialog shared by space and measurement renames. */
@Composable
private fun RenameDialog(
    title: String,
    initialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val s = LocalStrings.current
    // Keyed on initialName so reopening the dialog for an item with another name resets the field
    // instead of keeping the last edit.
    var name by remember(initialName) { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }) { Text(s.rename) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.cancel) }
        },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(s.nameLabel) },
                singleLine = true,
            )
        },
    )
}
