/*
 * Shows a picker card naming the selected measurement tool, with a dropdown of all tool
 * definitions, a help dialog, and the selected tool's screen filling the space below. The
 * selection lives in one saveable state holder. Menu items write to it, and both the card and the
 * screen switch read from it. The tool definitions are rebuilt only when the string set changes.
 * The menu-open and help-open flags are plain remembered state, so they start closed again after
 * the activity is recreated.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SurroundSound
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldarix.sonoscope.R
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.LocalStrings

/** Tool definitions (icon, title, subtitle, help, nav flag), resolved for the given strings. */
private fun toolDefs(s: AppStrings): Map<MTool, ToolDef> = linkedMapOf(
    MTool.RESPONSE to ToolDef(Icons.Filled.Speaker, s.measureTitle, s.measureSubtitle, s.helpMeasure),
    MTool.RTA to ToolDef(Icons.Filled.GraphicEq, s.rtaTitle, s.rtaSubtitle, s.helpRta),
    MTool.GENERATOR to ToolDef(Icons.Filled.Tune, s.genTitle, s.genSubtitle, s.helpGenerator),
    MTool.SPL to ToolDef(Icons.Filled.Speed, s.toolSplTitle, s.splSubtitle, s.helpSpl),
    MTool.STEREO to ToolDef(Icons.Filled.SwapHoriz, s.toolStereoTitle, s.stereoSubtitle, s.helpStereo),
    MTool.CALIBRATION to ToolDef(Icons.Filled.Mic, s.toolCalTitle, s.calSubtitle, s.helpCal),
    MTool.MMM to ToolDef(Icons.Filled.SurroundSound, s.ext.mmmTitle, s.ext.mmmSubtitle, s.ext.helpMmm, isNav = true),
)

/**
 * The Measurement page: a title-only dropdown picker that selects WHICH tool to run. Every tool is
 * hosted in this page; switching just changes which one is shown.
 */
@Composable
fun MeasurementPage() {
    val s = LocalStrings.current
    // Keyed on s, so the map is rebuilt only when LocalStrings supplies a different AppStrings
    // instance, such as after a language switch. Otherwise the same map is reused on every
    // recomposition.
    val defs = remember(s) { toolDefs(s) }
    // rememberSaveable keeps the chosen tool across configuration changes such as rotation, and
    // RESPONSE is the starting value. It is held as a State object rather than a delegate, so the
    // menu lambdas assign current.value directly.
    val current = rememberSaveable { mutableStateOf(MTool.RESPONSE) }
    var expanded by remember { mutableStateOf(false) }
    var helpOpen by remember { mutableStateOf(false) }
    // getValue throws if the current tool has no entry in defs. toolDefs lists seven tools,
    // matching the seven branches of the when below.
    val currentDef = defs.getValue(current.value)

    Column(Modifier.fillMaxSize()) {
        // Title-only picker: the selected tool's title + a dropdown chevron, anchored here.
        Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            // Tapping anywhere on the card opens the menu. The DropdownMenu is a sibling inside
            // the same Box, so it is placed against this Box.
            Card(modifier = Modifier.fillMaxWidth().clickable { expanded = true }) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(currentDef.icon, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) lets the label column take all leftover width, pushing the guide
                    // button and the chevron to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(s.toolPickerLabel, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                        Text(currentDef.title, style = MaterialTheme.typography.titleMedium)
                    }
                    // The button handles its own tap before the card does, so tapping it opens
                    // only the help dialog and not the menu.
                    TextButton(onClick = { helpOpen = true }) { // the placeholder icon is a plain shape: the word says what it opens
                        Icon(painterResource(R.drawable.ic_lessons), null)
                        Spacer(Modifier.width(4.dp))
                        Text(s.guideTitle)
                    }
                    // The chevron has no click handler of its own, so a tap on it reaches the card
                    // and opens the menu.
                    Icon(Icons.Filled.ArrowDropDown, null, tint = MaterialTheme.colorScheme.secondary)
                }
            }
            // Tapping outside the menu or pressing back closes it without changing the selection.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // linkedMapOf keeps insertion order, so the menu lists tools in the order toolDefs
                // declares them, with RESPONSE first.
                defs.forEach { (tool, def) ->
                    DropdownMenuItem(
                        text = { // NAV: muted + a "later" badge.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // weight(1f, fill = false) lets the title use at most the
                                // remaining width without stretching. Short titles keep the badge
                                // right beside them, and long ones are cut with an ellipsis so the
                                // badge still fits.
                                Text(def.title, color = if (def.isNav) MaterialTheme.colorScheme.secondary
                                else MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                                // In toolDefs only the MMM entry sets isNav, so only that row gets
                                // the badge.
                                if (def.isNav) { Spacer(Modifier.width(6.dp)); AssistChip(onClick = {}, label = { Text("later", style = MaterialTheme.typography.labelSmall) }) }
                            }
                        },
                        leadingIcon = { Icon(def.icon, null, tint = if (def.isNav) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary) },
                        onClick = { current.value = tool; expanded = false },
                    )
                }
            }
        }
        // The tool screen takes all the height left under the picker.
        Box(Modifier.weight(1f)) {
            // Only the selected branch is composed. Switching tools removes the previous screen
            // from composition, and any state it kept with plain remember is dropped.
            when (current.value) {
                MTool.RESPONSE -> MeasureScreen(embedded = false)
                MTool.RTA -> RtaScreen(embedded = false)
                MTool.GENERATOR -> GeneratorScreen(embedded = false)
                MTool.SPL -> SplScreen(embedded = false)
                MTool.STEREO -> StereoScreen(embedded = false)
                MTool.CALIBRATION -> CalibrationScreen(embedded = false)
                MTool.MMM -> MmmScreen(embedded = false)
            }
        }
    }

    // The dialog reads currentDef on each composition, so its title and help text always belong to
    // the tool shown in the picker. The text scrolls so long help stays reachable.
    if (helpOpen) AlertDialog(
        onDismissRequest = { helpOpen = false },
        confirmButton = { TextButton(onClick = { helpOpen = false }) { Text(s.close) } },
        title = { Text("${currentDef.title}  ·  ${s.guideTitle}") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(currentDef.help, style = MaterialTheme.typography.bodyMedium) } },
    )
}
