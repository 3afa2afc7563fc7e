/*
 * Draws the body of one calibration card: a title row with an optional active badge, a summary
 * line, then either a binding status line or a selection switch, and an action row. The class
 * takes the entry, strings and flags once at construction, and invoke only reads them. None of the
 * actions change data directly: they set one of three MutableState flags to true or call onSelect.
 * The caller must watch those flags to open the matching bind, rename or delete dialog.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldarix.sonoscope.data.CalibrationEntry
import com.eldarix.sonoscope.ui.charts.formatHzLong
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.CalLibStrings

/**
 * Holds what one card needs. isActive controls the badge and the wording of the binding line, and
 * isSelected drives the switch for entries with no microphone bound.
 */
internal class CalibrationScreenCalibrationCardClosure(
    private val entry: CalibrationEntry,
    private val strings: AppStrings,
    private val isActive: Boolean,
    private val lib: CalLibStrings,
    private val isSelected: Boolean,
    private val onSelect: () -> Unit,
    private val showBind: MutableState<Boolean>,
    private val showRename: MutableState<Boolean>,
    private val showDelete: MutableState<Boolean>
) {
    /**
     * Being an operator, an instance is drawn by calling it like a function from the card's
     * ColumnScope content.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Weight 1f lets the name fill the free width, which pushes the badge to the right
                // end of the row.
                Text(
                    text = entry.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
                if (isActive) {
                    Surface(
                        color = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                        shape = MaterialTheme.shapes.small,
                        content = { Text(lib.activeBadge, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall) }
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // For example, 12 points gives "12 " followed by the points and range labels, then
            // both formatted frequencies joined by an en dash.
            val rangeText = "${entry.points} ${strings.calPoints} · ${strings.calRange} " +
                    "${formatHzLong(entry.minHz)} – ${formatHzLong(entry.maxHz)}"
            // A null factor gives an empty string, so no trailing separator appears. A value such
            // as 1.234 adds ": 1.23 dB", and its decimal mark follows the default locale.
            val sensText = entry.sensFactorDb
                ?.let { String.format(" · " + strings.calSensFactor + ": %.2f dB", it) } ?: ""
            Text(
                text = rangeText + sensText,
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(10.dp))

            // A bound entry shows a read-only label instead of the switch. The mic name falls back
            // to the raw key when no name is stored.
            if (entry.micKey != null) {
                val boundName = entry.micName ?: entry.micKey
                val bindLabel =
                    if (isActive) String.format(lib.autoActiveFmt, boundName)
                    else String.format(lib.inactiveBoundFmt, boundName)
                Text(
                    text = bindLabel,
                    color = if (isActive) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = lib.useThis,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The new checked value is ignored and only onSelect is called. The switch
                    // moves only after the caller passes a new isSelected.
                    Switch(checked = isSelected, onCheckedChange = { onSelect() })
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The label shows the bound mic, with the same name-or-key fallback, or the plain
                // bind text when micKey is null.
                TextButton(
                    onClick = { showBind.value = true },
                    content = { Text(entry.micKey?.let { String.format(lib.boundToFmt, entry.micName ?: it) } ?: lib.bind) }
                )
                // The weighted spacer pushes rename and delete to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                TextButton(
                    onClick = { showRename.value = true },
                    content = { Text(lib.rename) }
                )
                // This only raises showDelete. Removing the entry is left to whoever observes the
                // flag.
                IconButton(
                    onClick = { showDelete.value = true },
                    content = { Icon(Icons.Outlined.Delete, contentDescription = lib.deleteTitle) }
                )
            }
        }
    }
}
