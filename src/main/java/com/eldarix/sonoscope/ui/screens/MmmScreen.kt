/*
 * A moving-microphone measurement run in three steps taken from MmmViewModel.step: intro, live
 * measure and result. The view model owns the noise playback, the capture and the running spectra;
 * this screen only renders its flows and calls start, finish, abort, fixLevel and save. Leaving
 * the screen aborts the run through a DisposableEffect. The result step redraws the averaged curve
 * on another frequency grid and can save it under a name.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.audio.MicAnalyzer
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.ui.MicPermissionGate
import com.eldarix.sonoscope.ui.OutputStatusRow
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.charts.ResponseChart
import com.eldarix.sonoscope.ui.charts.ResponseSeries
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.theme.LocalChartColors
import kotlinx.coroutines.launch

/** Moving-mic measurement: pink noise plays while the phone is walked around; the spectrum is averaged over space. */
@Composable
fun MmmScreen(embedded: Boolean, model: MmmViewModel = viewModel()) {
    val s = LocalStrings.current
    val ext = s.ext
    // Chart colours come from a composition local, so the series follow the active theme.
    val c = LocalChartColors.current
    // Everything below is passed as content to MicPermissionGate.
    MicPermissionGate {
        val step by model.step.collectAsStateWithLifecycle()
        val elapsed by model.elapsedSec.collectAsStateWithLifecycle()
        val current by model.currentDb.collectAsStateWithLifecycle()
        val average by model.averageDb.collectAsStateWithLifecycle()
        val levelWarn by model.levelWarn.collectAsStateWithLifecycle()
        val micError by model.micError.collectAsStateWithLifecycle()

        // Leaving the tool stops the noise and the capture.
        DisposableEffect(Unit) { onDispose { model.abort() } }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            if (!embedded) {
                ScreenHeader(ext.mmmTitle, ext.mmmSubtitle, ext.helpMmm)
                Spacer(Modifier.height(20.dp))
            }
            // The step's ordinal plus one gives the step number, so the first Step constant shows
            // as 1.
            Text(String.format(ext.mmmStepFmt, step.ordinal + 1), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(8.dp))
            // A microphone error is shown above whichever step is active.
            if (micError) {
                WarningCard(ext.micUnavailable)
                Spacer(Modifier.height(12.dp))
            }

            when (step) {
                MmmViewModel.Step.INTRO -> {
                    Text(ext.mmmIntroBody, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    OutputStatusRow(Modifier.fillMaxWidth())
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = model::start, modifier = Modifier.fillMaxWidth()) { Text(ext.mmmStart) }
                }

                MmmViewModel.Step.MEASURE -> {
                    Text(String.format(ext.mmmElapsedFmt, elapsed, MmmViewModel.MAX_SECONDS), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    // elapsed is converted to Float before the division, which gives a fractional
                    // 0..1 progress value.
                    LinearProgressIndicator(
                        progress = { elapsed.toFloat() / MmmViewModel.MAX_SECONDS },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(ext.mmmMoveHint, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    // listOfNotNull drops series that have no data yet. The current spectrum uses
                    // the same colour at 35% alpha, so the average stands out in front of it. Both
                    // use MicAnalyzer.BAND_CENTERS as their x values.
                    val series = listOfNotNull(
                        current?.let { ResponseSeries(ext.mmmCurrentLabel, c.series1.copy(alpha = 0.35f), MicAnalyzer.BAND_CENTERS, it) },
                        average?.let { ResponseSeries(ext.mmmAverageLabel, c.series1, MicAnalyzer.BAND_CENTERS, it) },
                    )
                    ResponseChart(series, Modifier.fillMaxWidth().height(220.dp))
                    Text(ext.mmmChartHelp, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)

                    levelWarn?.let { w ->
                        Spacer(Modifier.height(12.dp))
                        WarningCard(ext.mmmLevelWarn)
                        Row {
                            // A CLIP warning offers to lower the volume; any other warning offers
                            // to raise it.
                            val clip = w == MmmViewModel.LevelWarn.CLIP
                            TextButton(onClick = { model.fixLevel(down = clip) }) {
                                Text(if (clip) ext.pipeline.lowerVolumeBtn else ext.pipeline.raiseVolumeBtn)
                            }
                            TextButton(onClick = model::dismissLevelWarn) { Text(ext.pipeline.continueBtn) }
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                    Button(onClick = model::finish, modifier = Modifier.fillMaxWidth()) { Text(ext.mmmFinish) }
                    // Cancel calls abort, the same method the DisposableEffect uses.
                    TextButton(onClick = model::abort, modifier = Modifier.fillMaxWidth()) { Text(s.cancel) }
                }

                MmmViewModel.Step.RESULT -> {
                    // Recomputed whenever average changes. The curve is drawn on
                    // ResponseAnalyzer.logFreqs, not on the band centres used during the
                    // measurement.
                    val curve = remember(average) { model.resultCurve() }
                    val scope = rememberCoroutineScope()
                    var name by remember { mutableStateOf(ext.mmmDefaultName) }
                    // Keyed on curve, so a new result resets the saved state and shows the save
                    // form again.
                    var saved by remember(curve) { mutableStateOf(false) }
                    // When resultCurve returns null, only the measure-again button is shown.
                    if (curve != null) {
                        ResponseChart(
                            listOf(ResponseSeries(ext.mmmAverageLabel, c.series1, ResponseAnalyzer.logFreqs, curve)),
                            Modifier.fillMaxWidth().height(220.dp),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(ext.mmmResultCaption, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(16.dp))
                        if (saved) {
                            Text("✓ ${s.savedToHistory}", color = MaterialTheme.colorScheme.primary)
                        } else {
                            OutlinedTextField(name, { name = it }, label = { Text(s.nameLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = { scope.launch { model.save(name.trim().ifEmpty { ext.mmmDefaultName }, curve); saved = true } },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(s.save) }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Measure again calls start, which begins a new run from this step.
                    TextButton(onClick = model::start, modifier = Modifier.fillMaxWidth()) { Text(s.measureAgain) }
                }
            }
        }
    }
}
