/*
 * Shows a live 1/3-octave spectrum of the microphone, with controls for averaging speed and a pink
 * or white noise source. Everything sits inside MicPermissionGate's content. While that content is
 * in composition, the model's microphone runs; when it leaves, model.stopAll is called. Bands,
 * peaks, mic error, clipping and hum come from the model's analyzer as flows, and source and level
 * come from the model itself. Each new value recomposes the chart, the warnings and the controls.
 * Three pieces of local state work alongside this: the averaging choice and the two info dialogs.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.ui.ClipInfoDialog
import com.eldarix.sonoscope.ui.HumInfoDialog
import com.eldarix.sonoscope.ui.MicPermissionGate
import com.eldarix.sonoscope.ui.MicStatusRow
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.charts.RtaBarChart
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import kotlin.math.roundToInt

/** Real-time analyzer: live 1/3-octave bands of the mic, with an optional pink/white noise source. */
@Composable
fun RtaScreen(embedded: Boolean, model: RtaViewModel = viewModel()) {
    val s = LocalStrings.current
    MicPermissionGate {
        // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
        // the chart stops updating in the background without extra code.
        val bands by model.analyzer.bandsDb.collectAsStateWithLifecycle()
        val peaks by model.analyzer.peaksDb.collectAsStateWithLifecycle()
        val micError by model.analyzer.micError.collectAsStateWithLifecycle()
        val clipping by model.analyzer.clipping.collectAsStateWithLifecycle()
        val humHz by model.analyzer.humHz.collectAsStateWithLifecycle()
        val source by model.source.collectAsStateWithLifecycle()
        val level by model.levelDb.collectAsStateWithLifecycle()
        // fastAveraging is a plain property, not a flow, so this local state is seeded from it
        // once and is needed to recompose the buttons. The button's onClick writes both together,
        // which keeps them in step.
        var fast by remember { mutableStateOf(model.analyzer.fastAveraging) }
        // Holds the rounded hum frequency shown by the dialog; null means the dialog is closed.
        var humInfo by remember { mutableStateOf<Int?>(null) }
        var clipInfo by remember { mutableStateOf(false) }

        // The Unit key makes this run once per entry into composition. The onDispose pairs each
        // startMic with a stopAll when the screen leaves, so the mic is not left running.
        DisposableEffect(Unit) {
            model.startMic()
            onDispose { model.stopAll() }
        }
        // Each dismiss callback resets its own flag, which removes that dialog on the next
        // recomposition.
        humInfo?.let { HumInfoDialog(it) { humInfo = null } }
        if (clipInfo) ClipInfoDialog { clipInfo = false }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // When embedded, the header and its spacing are left out.
            if (!embedded) {
                ScreenHeader(s.rtaTitle, s.rtaSubtitle, s.helpRta)
                Spacer(Modifier.height(20.dp))
            }
            if (micError) {
                WarningCard(s.ext.micUnavailable)
                Spacer(Modifier.height(12.dp))
            }
            MicStatusRow(Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))

            RtaBarChart(bands, peaks, Modifier.fillMaxWidth().height(240.dp))
            Spacer(Modifier.height(4.dp))
            Text(s.rtaDbfsHint, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            if (clipping) {
                Text(
                    s.ext.rtaClipping,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clickable { clipInfo = true },
                )
            }
            // The value is rounded once for both uses: for example, 49.7 Hz becomes 50 in the
            // label and in the dialog. The rtaHum pattern is therefore given an Int.
            humHz?.let { hz ->
                Text(
                    String.format(s.ext.rtaHum, hz.roundToInt()),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clickable { humInfo = hz.roundToInt() },
                )
            }

            Spacer(Modifier.height(20.dp))
            Text(s.averaging, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // true maps to fast and false to slow. The index i and the fixed count of 2 give
                // each button its position in the segmented row.
                listOf(true to s.fast, false to s.slow).forEachIndexed { i, (f, label) ->
                    SegmentedButton(
                        selected = fast == f,
                        onClick = { model.analyzer.fastAveraging = f; fast = f },
                        shape = SegmentedButtonDefaults.itemShape(i, 2),
                        label = { Text(label) },
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            Text(s.noiseSource, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // This list's order is the button order. itemShape reads sources.size, so adding an
            // entry keeps the end shapes right.
            val sources = listOf(
                RtaViewModel.Source.OFF to s.off,
                RtaViewModel.Source.PINK to s.pinkNoise,
                RtaViewModel.Source.WHITE to s.whiteNoise,
            )
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Selection compares against the model's source flow. The highlight therefore
                // moves only once setSource has changed that flow, not on the click itself.
                sources.forEachIndexed { i, (src, label) ->
                    SegmentedButton(
                        selected = source == src,
                        onClick = { model.setSource(src) },
                        shape = SegmentedButtonDefaults.itemShape(i, sources.size),
                        label = { Text(label) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The level is rounded for display, so -12.6 shows as -13 dBFS.
            Text("${s.level}: ${level.roundToInt()} dBFS", style = MaterialTheme.typography.titleSmall)
            // Each drag step calls setLevel within -40 to 0 dBFS. The thumb position comes back
            // through the levelDb flow.
            Slider(value = level, onValueChange = { model.setLevel(it) }, valueRange = -40f..0f)
            Text(s.rtaPinkHint, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
