/*
 * Runs a two-microphone relative calibration flow: it collects the view model's state flows and
 * renders one of four steps (setup, reference capture, target capture and result). The screen only
 * renders state and forwards clicks. Moving between steps, capturing, classifying failures and
 * saving all happen in RefCalViewModel through begin, capture, restart and save. Attached
 * microphones come from rememberMicStatus, and two effects keep the view model's calibrated-key
 * set and the reference and target selections in line with that list. All the content is passed as
 * the lambda to MicPermissionGate, so that gate decides when and whether it runs.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.audio.MicDevice
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.ui.MicPermissionGate
import com.eldarix.sonoscope.ui.displayName
import com.eldarix.sonoscope.ui.charts.ResponseChart
import com.eldarix.sonoscope.ui.charts.ResponseSeries
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.rememberMicStatus
import com.eldarix.sonoscope.ui.rememberOutputStatus
import com.eldarix.sonoscope.ui.OutputStatusRow
import com.eldarix.sonoscope.ui.theme.LocalChartColors

/**
 * The model defaults to viewModel(), so it is scoped to the enclosing ViewModelStoreOwner and
 * keeps its state across recompositions. onExit is called by the top close button and by the close
 * button shown after a successful save.
 */
@Composable
fun RefCalScreen(
    onExit: () -> Unit,
    model: RefCalViewModel = viewModel(),
) {
    val strings = LocalStrings.current
    val rc = strings.ext.refCal
    val chartColors = LocalChartColors.current
    MicPermissionGate {
        // Each flow is collected in a lifecycle-aware way, and these values alone decide which
        // step renders and which controls are enabled.
        val step by model.step.collectAsStateWithLifecycle()
        val busy by model.busy.collectAsStateWithLifecycle()
        val progress by model.progress.collectAsStateWithLifecycle()
        val failure by model.failure.collectAsStateWithLifecycle()
        val result by model.result.collectAsStateWithLifecycle()
        val savedName by model.savedName.collectAsStateWithLifecycle()
        val referenceKey by model.referenceKey.collectAsStateWithLifecycle()
        val targetKey by model.targetKey.collectAsStateWithLifecycle()
        val calibratedKeys by model.calibratedKeys.collectAsStateWithLifecycle()
        val referenceHasCal by model.referenceHasCal.collectAsStateWithLifecycle()

        val mic = rememberMicStatus()
        val devices = mic.all
        // Both lookups give null when the stored key matches no attached device, for example after
        // a mic is unplugged. A null disables Start and turns the device names below into empty
        // strings through the ?: "" fallbacks.
        val referenceDevice = devices.find { it.key == referenceKey }
        val targetDevice = devices.find { it.key == targetKey }

        val output = rememberOutputStatus()
// Çıkış cihazı farklı (non-external) ise SETUP'ta uyarı + başlatma kilidi
// mevcuttur.
        val outputIsWrong = output.device != null && !output.device.isExternal

        // Re-runs whenever the device list changes by equality. It passes only the keys so the
        // view model can recompute calibratedKeys and, from that, referenceHasCal.
        LaunchedEffect(devices) { model.refreshCalibrated(devices.map { it.key }) }

// Cihaz takımı değiştiğinde default seçimleri uygula: Referans = takılı +
// kalibre mikrofonlardan ilki, Hedef = geri kalanlardan ilki. Seçilen cihaz
// hâlâ takılıysa seçim korunur.
        LaunchedEffect(devices, calibratedKeys) {
            // The reference check uses referenceKey as captured at composition. The target check
            // reads model.targetKey.value and model.referenceKey.value directly, so it sees the
            // flows' current values when the effect runs. Example: devices [A (calibrated), B]
            // with nothing selected pick A as reference, then B as target. With a single attached
            // mic that is the reference, no target is set.
            if (devices.none { it.key == referenceKey }) {
                // If no attached device is calibrated, nothing is set and the reference keeps its
                // stale or null key.
                devices.firstOrNull { it.key in calibratedKeys }?.let { model.setReference(it.key) }
            }
            if (devices.none { it.key == model.targetKey.value }) {
                devices.firstOrNull { it.key != model.referenceKey.value }?.let { model.setTarget(it.key) }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(onClick = onExit) { Text(strings.close) }
            Spacer(Modifier.height(4.dp))
            Text(rc.title, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                rc.subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.secondary,
            )

            Spacer(Modifier.height(16.dp))

// Ortak hata kartı
            failure?.let { f ->
                val msg = when (f) {
                    RefCalViewModel.Failure.MIC_UNAVAILABLE -> strings.ext.micUnavailable
                    RefCalViewModel.Failure.WRONG_MIC -> rc.errWrongMic
                    RefCalViewModel.Failure.TOO_QUIET -> rc.errTooQuiet
                    RefCalViewModel.Failure.CLIPPED -> rc.errClipped
                    RefCalViewModel.Failure.IMPLAUSIBLE -> rc.errImplausible
                }
                WarningCard(msg)
                Spacer(Modifier.height(12.dp))
            }

            when (step) {
                RefCalViewModel.Step.SETUP -> {
// Kalibreli mikler (referans seçiciye); hedef için tüm non-ref
// mikler — referansın kendisi otomatik elendi.
                    val calibratedDevices = devices.filter { it.key in calibratedKeys }
                    val targetCandidates = devices.filter { it.key != referenceKey }

                    // The checks run in order, so too few mics wins over missing calibration. For
                    // example, one calibrated mic shows needTwoMics, not the picker.
                    if (devices.size < 2) {
                        WarningCard(rc.needTwoMics)
                    } else if (calibratedDevices.isEmpty()) {
                        WarningCard(rc.needCalibratedRef)
                    } else {
                        InfoCard(rc.sourceHint)
                        Spacer(Modifier.height(12.dp))
                        Text(rc.outputLabel, style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(4.dp))
                        OutputStatusRow()
                        if (outputIsWrong) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                rc.outputMustBeExternal,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        Spacer(Modifier.height(12.dp))

// Referans mik seçici (sadece kalibre mikler) — RadioButton listesi.
                        MicPickRow(
                            title = rc.referenceLabel,
                            items = calibratedDevices,
                            selectedKey = referenceKey,
                            onSelect = { model.setReference(it.key) },
                        )
                        Spacer(Modifier.height(12.dp))
                        MicPickRow(
                            title = rc.targetLabel,
                            items = targetCandidates,
                            selectedKey = targetKey,
                            onSelect = { model.setTarget(it.key) },
                        )
                        Spacer(Modifier.height(12.dp))

// Uyarı: seçilen referansın Cal'ı eksikse uyar.
                        if (!referenceHasCal) {
                            Text(
                                rc.refUncalibrated,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                            Spacer(Modifier.height(8.dp))
                        }

                        // Devices are compared with MicDevice equality. Example: the user picks as
                        // reference the mic that is currently the target. The effect above does
                        // not re-run, because devices and calibratedKeys are unchanged, so
                        // targetKey still points to that mic. It drops out of the target list, no
                        // target radio is selected, and referenceDevice == targetDevice disables
                        // Start until another target is picked.
                        val canStart = referenceDevice != null
                            && targetDevice != null
                            && referenceDevice != targetDevice
                            && !outputIsWrong
                        Button(
                            onClick = model::begin,
                            enabled = canStart,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(rc.start) }
                    }
                }

                // Both capture steps share one layout, and isRef picks the title, the body format
                // and which device's name fills it.
                RefCalViewModel.Step.CAPTURE_REF, RefCalViewModel.Step.CAPTURE_TARGET -> {
                    val isRef = step == RefCalViewModel.Step.CAPTURE_REF
                    val device = if (isRef) referenceDevice else targetDevice
                    Text(
                        if (isRef) rc.stepRefTitle else rc.stepTargetTitle,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
// Cihaz adı iki adımda da gösterilir.
                    Text(
                        String.format(
                            if (isRef) rc.stepRefBody else rc.stepTargetBody,
                            device?.displayName(strings) ?: "",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    // While busy, the capture and cancel buttons are replaced by the progress bar,
                    // so this screen cannot start a second capture mid-recording. The progress
                    // lambda reads the latest collected value on each draw.
                    if (busy) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            rc.capturing,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.secondary,
                        )
                    } else {
                        Button(
                            onClick = model::capture,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(rc.captureNow) }
                        Spacer(Modifier.height(8.dp))
                        // Cancel only calls model.restart. The step that follows is decided by the
                        // view model.
                        TextButton(
                            onClick = model::restart,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        ) { Text(strings.cancel) }
                    }
                }

                RefCalViewModel.Step.RESULT -> {
                    val r = result
                    // If the step is RESULT but result is still null, this branch renders nothing,
                    // leaving only the failure card and the method note.
                    if (r != null) {
                        Text(
                            rc.resultTitle,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(8.dp))
// Sadece hedef seri çizilir; referans dahil edilmez.
                        val targetName = targetDevice?.displayName(strings) ?: ""
                        // Only the target's gains are drawn, as r.gainsDb magnitudes over the
                        // shared ResponseAnalyzer.logFreqs axis.
                        val series = listOf(
                            ResponseSeries(
                                label = targetName,
                                color = chartColors.series3,
                                freqs = ResponseAnalyzer.logFreqs,
                                magsDb = r.gainsDb,
                            )
                        )
                        ResponseChart(
                            series = series,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp),
                        )
                        Spacer(Modifier.height(8.dp))
                        val caption = buildString {
                            // The first caption line is always the maximum deviation. The
                            // sensitivity line is added only when sensFactorDb is non-null. For
                            // example, a null sensFactorDb gives a one-line caption.
                            append(String.format(rc.resultCaptionFmt, r.maxDeviationDb))
                            if (r.sensFactorDb != null) {
                                append('\n'); append(String.format(rc.resultSensFmt, r.sensFactorDb))
                            }
                        }
                        Text(
                            caption,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.secondary,
                        )

                        Spacer(Modifier.height(16.dp))
                        // A non-null savedName is what switches this step from the save and redo
                        // buttons to the confirmation and close button.
                        if (savedName != null) {
                            Text(
                                "✓ " + String.format(rc.savedFmt, savedName),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.height(12.dp))
                            Button(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                                Text(strings.close)
                            }
                        } else {
// Varsayılan ad: hedef ve referans adlarından türetilir.
                            val defaultName = String.format(
                                rc.derivedNameFmt,
                                targetName,
                                referenceDevice?.displayName(strings) ?: "",
                            )
                            Button(
                                onClick = {
                                    model.save(
                                        defaultName,
                                        referenceDevice?.displayName(strings) ?: "",
                                        targetDevice?.displayName(strings) ?: "",
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(rc.saveAndBind) }
                            Spacer(Modifier.height(8.dp))
                            // Redo goes through the same model.restart as the capture-step cancel.
                            TextButton(
                                onClick = model::restart,
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            ) { Text(rc.redo) }
                        }
                    }
                }
            }

            // The method note is shown under every step, including while capturing.
            Spacer(Modifier.height(20.dp))
            Text(
                rc.methodNote,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}

/**
 * Draws one radio row per item, and selection is decided only by comparing keys. A null or absent
 * selectedKey leaves every radio unselected, and an empty list shows just the title. Only the
 * RadioButton itself calls onSelect; the row and its label are not clickable.
 */
@Composable
private fun MicPickRow(
    title: String,
    items: List<MicDevice>,
    selectedKey: String?,
    onSelect: (MicDevice) -> Unit,
) {
    val strings = LocalStrings.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        items.forEach { dev ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = selectedKey == dev.key,
                    onClick = { onSelect(dev) },
                )
                Spacer(Modifier.width(4.dp))
                // The label uses the same displayName(strings) as the step bodies and the save
                // names, so all of them show the same text for a given device.
                Text(dev.displayName(strings), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
