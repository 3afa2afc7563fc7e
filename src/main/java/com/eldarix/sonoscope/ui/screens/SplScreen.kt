/*
 * Shows a live sound level meter that reads the microphone through SplViewModel and its analyzer.
 * SplScreen renders only inside MicPermissionGate, collects the model's flows as Compose state,
 * starts the microphone on entering composition and stops it on leaving. The screen shows the
 * current level, Leq and maximum, a signal quality chip that can open hum or clipping dialogs
 * through local state, a weighting selector and a calibration offset slider. Every control writes
 * back through model setters, and the updated flows then redraw the screen. StatTile draws the
 * fixed-height reading tiles used in the stats row.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.ui.ClipInfoDialog
import com.eldarix.sonoscope.ui.HumInfoDialog
import com.eldarix.sonoscope.ui.MicPermissionGate
import com.eldarix.sonoscope.ui.MicStatusRow
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun SplScreen(model: SplViewModel = viewModel(), embedded: Boolean = false) {
    val s = LocalStrings.current
    MicPermissionGate {
        // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
        // these values pause in the background instead of recomposing off screen.
        val current by model.current.collectAsStateWithLifecycle()
        val leq by model.leq.collectAsStateWithLifecycle()
        val maxSpl by model.maxSpl.collectAsStateWithLifecycle()
        val weighting by model.weighting.collectAsStateWithLifecycle()
        val offset by model.offset.collectAsStateWithLifecycle()
        val micError by model.analyzer.micError.collectAsStateWithLifecycle()
        val clipping by model.analyzer.clipping.collectAsStateWithLifecycle()
        val humHz by model.analyzer.humHz.collectAsStateWithLifecycle()
        // Holds the hum frequency in Hz that the info dialog should explain; null keeps the dialog
        // closed.
        var humInfo by remember { mutableStateOf<Int?>(null) }
        var clipInfo by remember { mutableStateOf(false) }

        // Keyed on Unit, so startMic runs once per entry into composition. The paired stopMic in
        // onDispose releases the microphone when the screen or the permission-gated content leaves
        // composition.
        DisposableEffect(Unit) {
            model.startMic()
            onDispose { model.stopMic() }
        }
        // Copying the delegated var into a local val lets the null check smart-cast it to Int.
        val humInfoHz = humInfo
        if (humInfoHz != null) {
            HumInfoDialog(humInfoHz) { humInfo = null }
        }
        if (clipInfo) {
            ClipInfoDialog { clipInfo = false }
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            if (!embedded) {
                ScreenHeader(s.toolSplTitle, s.splSubtitle, s.helpSpl)
                Spacer(Modifier.height(20.dp))
            }

            if (micError) {
                WarningCard(s.ext.micUnavailable)
                Spacer(Modifier.height(12.dp))
            }

            MicStatusRow(Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))

            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(24.dp).fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // String.format uses the default locale, so 63.46 shows as "63.5" or "63,5"
                    // depending on the decimal separator.
                    Text(
                        String.format("%.1f", current),
                        style = MaterialTheme.typography.displayLarge.copy(
                            fontSize = 72.sp, fontWeight = FontWeight.Medium,
                        ),
                    )
                    // The unit label follows the selected weighting's enum name, so renaming an
                    // enum entry changes the visible text.
                    Text(
                        "dB(${weighting.name})",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The chip only reports clipping and hum; its callbacks set the local state
                    // that opens the matching dialog above.
                    SignalQualityChip(
                        spl = current,
                        clipping = clipping,
                        humHz = humHz,
                        strings = s,
                        onClipInfo = { clipInfo = true },
                        onHumInfo = { humInfo = it },
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        s.splUncalHint,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatTile(
                    title = s.leq,
                    value = String.format("%.1f", leq),
                    modifier = Modifier.weight(1f),
                )
                // Values at or below -900 mean no maximum has been recorded yet
                StatTile(
                    title = s.maxSpl,
                    value = if (maxSpl > -900) String.format("%.1f", maxSpl) else "—",
                    modifier = Modifier.weight(1f),
                )
                // Its 72 dp height matches StatTile's card, and weight(1f) on all three children
                // splits the row into equal widths so the tiles and button line up.
                OutlinedButton(
                    onClick = model::reset,
                    modifier = Modifier.weight(1f).height(72.dp),
                ) {
                    Text(
                        s.reset,
                        maxLines = 2,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            Text(s.weighting, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Builds one button per enum entry in declaration order. itemShape(i, size) rounds
                // only the outer ends of the first and last buttons, so the count passed must
                // match the entries iterated.
                SplViewModel.Weighting.entries.forEachIndexed { i, w ->
                    SegmentedButton(
                        selected = weighting == w,
                        onClick = { model.setWeighting(w) },
                        shape = SegmentedButtonDefaults.itemShape(i, SplViewModel.Weighting.entries.size),
                        label = { Text(w.name) },
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            // The label rounds to whole dB while the slider itself stays continuous, so 72.4 is
            // shown as 72.
            Text("${s.calibOffset}: ${offset.roundToInt()} dB", style = MaterialTheme.typography.titleSmall)
            // Without steps the offset can be any float from 60 to 120, and each drag reports the
            // new value to the model.
            Slider(
                value = offset,
                onValueChange = { model.setOffset(it) },
                valueRange = 60f..120f,
            )
            // A null sensitivity means no auto-calibration is available, so the check below never
            // shows the hint.
            val autoCal by model.autoCalSens.collectAsStateWithLifecycle()
            // Show the hint while the offset still matches the auto-calibrated sensitivity
            val calibratedOffset = autoCal?.let { 90f - it }
            // Example: autoCal 25 gives a calibrated offset of 65. An offset of 65.3 is within 0.5
            // and shows the hint, but 65.6 hides it once the user drags away.
            if (calibratedOffset != null && abs(offset - calibratedOffset) < 0.5f) {
                Text(
                    "✓ ${s.ext.splAutoCalHint}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(4.dp))
            }
            Text(s.calibOffsetHint, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)

            Spacer(Modifier.height(8.dp))
            Text(s.splUncalHint, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun StatTile(title: String, value: String, modifier: Modifier = Modifier) {
    // The fixed 72 dp height is what the reset button in SplScreen copies; changing one without
    // the other misaligns the row.
    Card(modifier.height(72.dp)) {
        Column(
            Modifier.fillMaxSize().padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(value, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Text(
                title,
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
