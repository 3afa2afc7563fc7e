/*
 * Renders a project chooser whose selection is owned by the caller: the current id comes in as
 * selectedId, and every change goes out through onSelect, onCreate or onDelete. The list area has
 * a capped height and scrolls, and a tap anywhere on a row selects that project. The trash button
 * only stores the project in pendingDelete, which opens a confirmation dialog. Creating a project
 * runs the suspend onCreate in a coroutine scoped to this composition and selects the id it
 * returns.
 */
package com.eldarix.sonoscope.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldarix.sonoscope.data.Project
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import kotlinx.coroutines.launch

/**
 * Project selector. Lists the existing projects as radio options (with a
 * per-row delete button) and offers a small inline form to create a new one
 * in place. Selection is reported via [onSelect]; a null id means "no project".
 */
@Composable
fun ProjectPicker(
    projects: List<Project>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
    onCreate: suspend (String) -> String?,
    onDelete: (String) -> Unit,
    showNone: Boolean = true,
    label: String? = null,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // The draft name and the project awaiting confirmation are local UI state: they survive
    // recomposition but are lost when the picker leaves the composition.
    var newName by remember { mutableStateOf("") }
    // A non-null value shows the dialog below, and every dialog action sets it back to null.
    var pendingDelete by remember { mutableStateOf<Project?>(null) }

    Column {
        Text(
            label ?: strings.projectLabel,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(4.dp))
        // The 200.dp cap makes a long project list scroll inside its own box instead of pushing
        // the create form down.
        Column(
            Modifier
                .heightIn(max = 200.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // This row stands for a null id. If showNone is false and selectedId is null, no radio
            // button is checked at all.
            if (showNone) {
                Row(
                    Modifier.fillMaxWidth().clickable { onSelect(null) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row and its radio button both call onSelect, so tapping the circle or
                    // the text does the same thing.
                    RadioButton(selected = selectedId == null, onClick = { onSelect(null) })
                    Text(strings.projectNone, style = MaterialTheme.typography.bodyMedium)
                }
            }
            projects.forEach { project ->
                Row(
                    Modifier.fillMaxWidth().clickable { onSelect(project.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A row shows as checked when its id equals selectedId, so an id missing from
                    // projects leaves every row unchecked.
                    RadioButton(
                        selected = selectedId == project.id,
                        onClick = { onSelect(project.id) },
                    )
                    Text(
                        project.name,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Nothing is deleted here; deletion waits for the dialog's confirm button.
                    IconButton(onClick = { pendingDelete = project }) {
                        Icon(
                            Icons.Filled.Delete,
                            contentDescription = strings.delete,
                            modifier = Modifier.width(20.dp).height(20.dp),
                            tint = MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it },
                label = { Text(strings.newProjectName) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // The button stays disabled for an empty or whitespace-only name, so "  " cannot be
            // submitted, while " Demo " is sent as "Demo".
            Button(
                enabled = newName.isNotBlank(),
                onClick = {
                    val trimmed = newName.trim()
                    scope.launch {
                        val id = onCreate(trimmed)
                        // When onCreate returns null, the selection stays as it was.
                        if (id != null) onSelect(id)
                    }
                    newName = ""
                },
            ) { Text(strings.createBtn) }
        }
    }

    // The dialog sits outside the Column and shows while pendingDelete holds a project. Cancel or
    // tapping outside only clears pendingDelete. Confirm clears the selection first when the
    // deleted project was selected, then calls onDelete.
    pendingDelete?.let { project ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(strings.deleteProjectTitle) },
            text = { Text("\"${project.name}\" — ${strings.deleteProjectText}") },
            confirmButton = {
                TextButton(onClick = {
                    // If the deleted project was selected, clear the selection.
                    if (selectedId == project.id) onSelect(null)
                    onDelete(project.id)
                    pendingDelete = null
                }) { Text(strings.delete) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text(strings.cancel) }
            },
        )
    }
}
