/*
 * Renders the tool from MeasureViewModel's flows. A running measurement shows its phase, progress
 * and a cancel button, and a finished one hands its AnalysisResult to MeasureResult. Any other
 * state shows the setup form, with a failure on top. Mode, compensation, passive duration and file
 * choice are written straight into the model's flows. Sweep length, gating and smoothing
 * permission come from the pipeline settings. Starting requests mic permission first, then runs a
 * media-volume check for the playing modes. A pending level prompt from the model is shown as a
 * modal dialog above any state.
 */
package com.eldarix.sonoscope.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.data.LiveMeasurement
import com.eldarix.sonoscope.data.PipelineStage
import com.eldarix.sonoscope.data.StageMode
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.ui.AcousticsPanel
import com.eldarix.sonoscope.ui.AssistantLaunch
import com.eldarix.sonoscope.ui.DetailMetricTile
import com.eldarix.sonoscope.ui.LocalOpenAssistant
import com.eldarix.sonoscope.ui.LocalSettings
import com.eldarix.sonoscope.ui.LockChip
import com.eldarix.sonoscope.ui.MediaVolumeSlider
import com.eldarix.sonoscope.ui.MicStatusCard
import com.eldarix.sonoscope.ui.OutputStatusRow
import com.eldarix.sonoscope.ui.PipelinePanel
import com.eldarix.sonoscope.ui.ProjectPicker
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.UpgradeDialog
import com.eldarix.sonoscope.ui.charts.ResponseChart
import com.eldarix.sonoscope.ui.charts.ResponseSeries
import com.eldarix.sonoscope.ui.charts.ThdChart
import com.eldarix.sonoscope.ui.charts.WaterfallChart
import com.eldarix.sonoscope.ui.charts.formatHzLong
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.rememberVolumeCheckedStart
import com.eldarix.sonoscope.ui.savedMicName
import com.eldarix.sonoscope.ui.theme.LocalChartColors
import kotlin.math.roundToInt

/**
 * The Frequency Response tool: mode and signal setup, the run's progress, and the result with
 * save / ask-AI actions. The whole flow lives in [MeasureViewModel].
 */
@Composable
fun MeasureScreen(embedded: Boolean, model: MeasureViewModel = viewModel()) {
    val s = LocalStrings.current
    val settings = LocalSettings.current
    val ctx = LocalContext.current
    val state by model.state.collectAsStateWithLifecycle()
    val mode by model.mode.collectAsStateWithLifecycle()
    val comp by model.comp.collectAsStateWithLifecycle()
    val passiveSeconds by model.passiveSeconds.collectAsStateWithLifecycle()
    val fileName by model.fileName.collectAsStateWithLifecycle()
    val autoSweepSec by model.lastAutoSweepSeconds.collectAsStateWithLifecycle()
    val levelPrompt by model.levelPrompt.collectAsStateWithLifecycle()
    // The unlocked flag gates Music mode, auto smoothing and the locked result charts.
    val unlocked by settings.featuresUnlocked.collectAsStateWithLifecycle()
    val configs by settings.pipeline.configs.collectAsStateWithLifecycle()
    var showUpgrade by remember { mutableStateOf(false) }

    // This runs after every successful composition, so the model's default measurement name
    // follows the current language's prefix.
    SideEffect { model.defaultNamePrefix = s.defaultMeasurementName }
    // Music needs the unlocked features: once they lock (e.g. on logout) it falls back to Self test.
    LaunchedEffect(unlocked) {
        if (!unlocked && model.mode.value == MeasureViewModel.Mode.MUSIC) model.mode.value = MeasureViewModel.Mode.SELF
    }

    // Permission is checked once when first composed, and afterwards the value is updated only by
    // the permission request's result.
    var micGranted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // A granted result only updates micGranted. The user presses start again to begin.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micGranted = it }
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The display name comes from the provider's DISPLAY_NAME column. A failed query, a
            // missing column or an empty cursor fall back to the uri's last path segment, and then
            // to an empty string.
            val name = runCatching {
                ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (c.moveToFirst() && col >= 0) c.getString(col) else null
                }
            }.getOrNull() ?: uri.lastPathSegment ?: ""
            model.setFile(uri, name)
        }
    }
    // Playing modes first check the media volume; the others start directly.
    val volumeCheckedStart = rememberVolumeCheckedStart { model.start() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // When embedded, the title header and its spacing are left out.
        if (!embedded) {
            ScreenHeader(s.measureTitle, s.measureSubtitle, s.helpMeasure)
            Spacer(Modifier.height(16.dp))
        }

        // Running and Done have their own views. Every other state, including Error, shows the
        // setup form.
        when (val st = state) {
            is MeasureViewModel.State.Running -> {
                val t = s.ext.pipeline
                val phaseText = when (st.phase) {
                    MeasureViewModel.Phase.PREPARING -> s.preparing
                    MeasureViewModel.Phase.PROBING -> s.ext.probingLatency
                    // Several sweeps add a counter built from sweepIndex and sweepTotal, for
                    // example 2 and 3, to the playing text. A single sweep or music playback shows
                    // the plain text.
                    MeasureViewModel.Phase.PLAYING ->
                        if (mode == MeasureViewModel.Mode.MUSIC) s.ext.playingMusic
                        else if (st.sweepTotal > 1) "${s.playingSweep} ${t.sweepProgressFmt.format(st.sweepIndex, st.sweepTotal)}"
                        else s.playingSweep
                    MeasureViewModel.Phase.RECORDING -> s.recordingNow
                    MeasureViewModel.Phase.ANALYZING -> s.analyzing
                    MeasureViewModel.Phase.DECODING -> s.decodingFile
                }
                Text(phaseText, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // A negative progress value selects the indeterminate bar, and zero and above
                // drive the determinate one.
                if (st.progress >= 0f) {
                    LinearProgressIndicator(progress = { st.progress }, modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(8.dp))
                // File analysis records nothing, so the hint is skipped for it. Passive mode asks
                // to keep the source playing, and the others ask to keep still.
                if (mode != MeasureViewModel.Mode.FILE) {
                    Text(
                        if (mode == MeasureViewModel.Mode.PASSIVE) s.passiveKeepPlaying else s.keepStill,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Cancel is the only action offered while a run is in progress.
                OutlinedButton(onClick = model::cancel) { Text(s.cancel) }
            }

            is MeasureViewModel.State.Done -> MeasureResult(
                st.result, model, unlocked,
                onUpgrade = { showUpgrade = true },
                onMeasureAgain = {
                    if (mode == MeasureViewModel.Mode.SELF || mode == MeasureViewModel.Mode.MUSIC) volumeCheckedStart()
                    else model.start()
                },
            )

            else -> {
                // A failed run keeps the user on the setup form with the failure above it, so
                // settings can be changed before retrying.
                if (st is MeasureViewModel.State.Error) {
                    // The shown text is the localized failure prefix followed by the model's
                    // message.
                    WarningCard("${s.measurementFailed}: ${st.message}")
                    Spacer(Modifier.height(12.dp))
                }

                // Mode: Music needs the unlocked features.
                Text(s.modeLabel, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                // The buttons follow the enum's declaration order, and itemShape uses the index
                // and count to shape each segment by its place in the row.
                val modes = MeasureViewModel.Mode.entries
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // Choosing Music while locked opens the upgrade dialog and leaves the mode
                    // unchanged. Every other choice writes the model's mode directly.
                    modes.forEachIndexed { i, m ->
                        SegmentedButton(
                            selected = mode == m,
                            onClick = {
                                if (m == MeasureViewModel.Mode.MUSIC && !unlocked) showUpgrade = true
                                else model.mode.value = m
                            },
                            shape = SegmentedButtonDefaults.itemShape(i, modes.size),
                            label = {
                                Text(
                                    when (m) {
                                        MeasureViewModel.Mode.SELF -> s.modeSelf
                                        MeasureViewModel.Mode.PASSIVE -> s.modePassive
                                        MeasureViewModel.Mode.FILE -> s.modeFile
                                        MeasureViewModel.Mode.MUSIC -> s.ext.modeMusic
                                    },
                                    maxLines = 1,
                                )
                            },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    when (mode) {
                        MeasureViewModel.Mode.SELF -> s.modeSelfDesc
                        MeasureViewModel.Mode.PASSIVE -> s.modePassiveDesc
                        MeasureViewModel.Mode.FILE -> s.modeFileDesc
                        MeasureViewModel.Mode.MUSIC -> s.ext.modeMusicDesc
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
                Spacer(Modifier.height(16.dp))

                // The measuring hints and mic status are shown for the modes that record, and file
                // analysis skips them.
                if (mode != MeasureViewModel.Mode.FILE) {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            Text(s.howToMeasure, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(4.dp))
                            for (hint in listOf(s.hintQuietRoom, s.hintPointMic, s.hintVolume, s.hintHoldStill)) {
                                Text("• $hint", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    MicStatusCard()
                    Spacer(Modifier.height(12.dp))
                }

                // Output level controls appear only for the modes that play sound through the
                // device.
                if (mode == MeasureViewModel.Mode.SELF || mode == MeasureViewModel.Mode.MUSIC) {
                    Text(s.outputLevel, style = MaterialTheme.typography.titleSmall)
                    OutputStatusRow(Modifier.fillMaxWidth())
                    MediaVolumeSlider(Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                }

                if (mode == MeasureViewModel.Mode.SELF) {
                    // Sweep length: Auto (from the measured SNR) or a fixed length.
                    val lenCfg = configs[PipelineStage.SWEEP_LENGTH]
                    val lenAuto = (lenCfg?.mode ?: StageMode.AUTO) == StageMode.AUTO
                    val lenSec = lenCfg?.params?.get("seconds")?.toIntOrNull() ?: 2
                    Text(s.sweepLength, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    // The value 0 stands for Auto rather than a zero-second sweep. The other
                    // values are fixed lengths in seconds.
                    val options = listOf(0, 1, 2, 5)
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        options.forEachIndexed { i, sec ->
                            SegmentedButton(
                                selected = if (sec == 0) lenAuto else !lenAuto && lenSec == sec,
                                onClick = {
                                    if (sec == 0) {
                                        // Auto only switches the stage mode and leaves any stored
                                        // seconds in place. A fixed length sets the mode to ON and
                                        // writes the seconds as text.
                                        settings.pipeline.setMode(PipelineStage.SWEEP_LENGTH, StageMode.AUTO)
                                    } else {
                                        settings.pipeline.setMode(PipelineStage.SWEEP_LENGTH, StageMode.ON)
                                        settings.pipeline.setParam(PipelineStage.SWEEP_LENGTH, "seconds", sec.toString())
                                    }
                                },
                                shape = SegmentedButtonDefaults.itemShape(i, options.size),
                                label = {
                                    Text(
                                        if (sec != 0) "$sec s"
                                        else autoSweepSec?.let { s.ext.pipeline.autoResolvedFmt.format(it) } ?: s.ext.pipeline.modeAuto,
                                        maxLines = 1,
                                    )
                                },
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }

                if (mode == MeasureViewModel.Mode.PASSIVE) {
                    Text(s.recordDuration, style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip writes its seconds straight into the model's passive duration
                        // flow.
                        for (sec in listOf(5, 10, 20, 30)) {
                            FilterChip(
                                selected = passiveSeconds == sec,
                                onClick = { model.passiveSeconds.value = sec },
                                label = { Text("$sec s") },
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // The source compensation chips are offered only in passive and file modes, one
                // chip per SourceComp entry.
                if (mode == MeasureViewModel.Mode.PASSIVE || mode == MeasureViewModel.Mode.FILE) {
                    Text(s.sourceComp, style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (c in MeasureViewModel.SourceComp.entries) {
                            FilterChip(
                                selected = comp == c,
                                onClick = { model.comp.value = c },
                                label = {
                                    Text(
                                        when (c) {
                                            MeasureViewModel.SourceComp.PINK -> s.compPink
                                            MeasureViewModel.SourceComp.WHITE -> s.compWhite
                                            MeasureViewModel.SourceComp.NONE -> s.compNone
                                        },
                                    )
                                },
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // Music and file modes both need an audio file, and the picker filter limits the
                // choice to audio MIME types.
                if (mode == MeasureViewModel.Mode.FILE || mode == MeasureViewModel.Mode.MUSIC) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = { fileLauncher.launch(arrayOf("audio/*")) }) { Text(s.chooseFile) }
                        Text(fileName ?: s.noFileChosen, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(12.dp))
                }

                PipelinePanel(mode)
                Spacer(Modifier.height(16.dp))

                // The checks run in order. A missing mic permission is requested first and the
                // press does nothing else. Next, the playing modes go through the volume check,
                // and the rest start at once. The label below follows the same order, so it names
                // what the press will do.
                val needsMic = mode != MeasureViewModel.Mode.FILE
                Button(
                    onClick = {
                        when {
                            needsMic && !micGranted -> micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            mode == MeasureViewModel.Mode.SELF || mode == MeasureViewModel.Mode.MUSIC -> volumeCheckedStart()
                            else -> model.start()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        when {
                            needsMic && !micGranted -> s.allowMicToStart
                            mode == MeasureViewModel.Mode.PASSIVE -> s.startRecording
                            mode == MeasureViewModel.Mode.FILE -> s.analyzeFile
                            else -> s.startMeasurement
                        },
                    )
                }
            }
        }
    }

    // The level check's modal warning; every answer resolves the view model's pending prompt.
    levelPrompt?.let { p ->
        val t = s.ext.pipeline
        // The SNR is rounded to whole decibels before it is put into the low-SNR and report texts.
        val snr = p.snrDb.roundToInt()
        // Low SNR and too quiet share one title but have different texts. Only the low-SNR and
        // report texts take the SNR value.
        val title = when (p.kind) {
            MeasureViewModel.LevelPromptKind.CLIPPED -> t.levelClippedTitle
            MeasureViewModel.LevelPromptKind.LOW_SNR, MeasureViewModel.LevelPromptKind.TOO_QUIET -> t.levelLowSnrTitle
            MeasureViewModel.LevelPromptKind.REPORT -> t.levelReportTitle
        }
        val text = when (p.kind) {
            MeasureViewModel.LevelPromptKind.CLIPPED -> t.levelClippedText
            MeasureViewModel.LevelPromptKind.LOW_SNR -> t.levelLowSnrText.format(snr)
            MeasureViewModel.LevelPromptKind.TOO_QUIET -> t.tooQuiet
            MeasureViewModel.LevelPromptKind.REPORT -> t.levelReportText.format(snr)
        }
        // Dismissal is a no-op, so tapping outside or pressing back does not close the dialog. It
        // stays until one of the three buttons resolves the prompt.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = {
                Row {
                    TextButton(onClick = { model.resolveLevelPrompt(MeasureViewModel.LevelDecision.ADJUST_RETRY) }) {
                        // A clipped capture offers to lower the volume, and every other kind
                        // offers to raise it.
                        Text(if (p.kind == MeasureViewModel.LevelPromptKind.CLIPPED) t.lowerVolumeBtn else t.raiseVolumeBtn)
                    }
                    TextButton(onClick = { model.resolveLevelPrompt(MeasureViewModel.LevelDecision.PROCEED) }) {
                        // For a report the proceed button reads as continue, and for a warning it
                        // reads as measuring anyway.
                        Text(if (p.kind == MeasureViewModel.LevelPromptKind.REPORT) t.continueBtn else t.measureAnyway)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { model.resolveLevelPrompt(MeasureViewModel.LevelDecision.CANCEL) }) { Text(s.cancel) }
            },
        )
    }

    // The upgrade dialog is opened by the locked Music button and by the lock chips on the result
    // charts.
    if (showUpgrade) UpgradeDialog(onDismiss = { showUpgrade = false })
}

/** A finished measurement: notes and warnings, the charts, and the save / ask-AI / again actions. */
@Composable
private fun MeasureResult(
    result: AnalysisResult,
    model: MeasureViewModel,
    unlocked: Boolean,
    onUpgrade: () -> Unit,
    onMeasureAgain: () -> Unit,
) {
    val s = LocalStrings.current
    val colors = LocalChartColors.current
    val settings = LocalSettings.current
    val openAssistant = LocalOpenAssistant.current
    val draftRestored by model.draftRestored.collectAsStateWithLifecycle()
    val probeFellBack by model.probeFellBack.collectAsStateWithLifecycle()
    val levelCheckUnavailable by model.levelCheckUnavailable.collectAsStateWithLifecycle()
    val stillClipping by model.stillClipping.collectAsStateWithLifecycle()
    val lastSaved by model.lastSaved.collectAsStateWithLifecycle()
    // The live measurement serves below as the AI reference when this result has not been saved.
    val live by LiveMeasurement.current.collectAsStateWithLifecycle()
    // Pipeline configs decide whether auto smoothing is allowed and what the default gating state
    // is.
    val configs by settings.pipeline.configs.collectAsStateWithLifecycle()
    var showSave by remember { mutableStateOf(false) }

    // Header line: mode · source · mic · calibration.
    val subtitle = buildString {
        // Result modes are stored as strings. "sweep" maps to the Self test label, and an unknown
        // value is shown as it is.
        append(
            when (result.mode) {
                "sweep" -> s.modeSelf
                "passive" -> s.modePassive
                "file" -> s.modeFile
                "music" -> s.ext.modeMusic
                else -> result.mode
            },
        )
        result.sourceLabel?.let { append(" · ").append(it) }
        // When savedMicName yields null, the mic part is left out.
        savedMicName(s, result.micLabel, result.micKind)?.let { append(" · ").append(s.ext.mic.capturedWithFmt.format(it)) }
        if (result.calibrated) append(" · ").append(s.calAppliedBadge)
    }
    Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
    // Hum is passed only when detection is true, so a stored frequency without a positive
    // detection is not listed. When no details remain, the whole line is omitted.
    latencyDriftLine(
        strings = s,
        linkLatencyMs = result.linkLatencyMs,
        clockDriftPpm = result.clockDriftPpm,
        probeSnrDb = result.probeSnrDb,
        sweepCount = result.sweepCount,
        humFundamentalHz = result.humFundamentalHz.takeIf { result.humDetected == true },
    )?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary) }
    Spacer(Modifier.height(8.dp))

    // Notes and warnings about this run.
    val coh = result.coherence
    // Coherence is judged only on bins between 50 Hz and 15 kHz that the coherence array covers.
    // It counts as low when fewer than half of those bins exceed 0.25. For example, 40 of 100 bins
    // above 0.25 gives 80 < 100, so the warning shows. An empty band never warns.
    val lowCoherence = coh != null && run {
        val band = result.freqs.indices.filter { it < coh.size && result.freqs[it] in 50f..15_000f }
        band.isNotEmpty() && band.count { coh[it] > 0.25f } * 2 < band.size
    }
    // Notes are shown as info cards before the warnings. Each entry is dropped when its condition
    // is false.
    val notes = listOfNotNull(
        s.ext.draftRestored.takeIf { draftRestored },
        s.ext.levelCheckUnavailable.takeIf { levelCheckUnavailable },
        s.ext.pipeline.latencyChangedNote.takeIf { result.latencyMismatch },
        result.humFundamentalHz?.takeIf { result.humDetected == true }?.let { s.ext.pipeline.humNoteFmt.format(it.roundToInt()) },
    )
    val warnings = listOfNotNull(
        s.clippedWarning.takeIf { result.clipped },
        s.ext.stillClippingWarn.takeIf { stillClipping },
        s.lowSignalWarning.takeIf { result.lowSignal },
        s.ext.btRouteWarning.takeIf { probeFellBack },
        s.ext.measurementTruncated.takeIf { result.truncated },
        s.ext.lowCoherenceWarning.takeIf { lowCoherence },
    )
    for (n in notes) {
        InfoCard(n)
        Spacer(Modifier.height(8.dp))
    }
    for (w in warnings) {
        WarningCard(w)
        Spacer(Modifier.height(8.dp))
    }

    // Response: gated view (when computed), adaptive smoothing (when the pipeline gave weights) or 1/N octave.
    var gated by remember(result) { mutableStateOf(configs[PipelineStage.GATING]?.mode == StageMode.ON) }
    // Auto weights exist only when unlocked and when smoothing is not OFF. Per-band SNR weights
    // win, and coherence weights are used only for music-mode results that lack them.
    val autoWeights = remember(result, unlocked, configs) {
        if (!unlocked || configs[PipelineStage.SMOOTHING]?.mode == StageMode.OFF) null
        else result.bandSnrDb?.let { ResponseAnalyzer.snrSmoothingWeights(it) }
            ?: coh?.takeIf { result.mode == "music" }?.let { ResponseAnalyzer.coherenceSmoothingWeights(it) }
    }
    // The value -1 means Auto, 0 means raw, and any other value N means 1/N octave. A new result
    // starts at Auto when weights exist and at 1/6 otherwise.
    var smoothingDen by remember(result) { mutableIntStateOf(if (autoWeights != null) -1 else 6) }
    // The gated curve is used only when gating is on and a gated curve exists. Auto applies
    // adaptive smoothing. Raw, and Auto without weights, pass 0 to smooth. N passes 1/N, so 12
    // gives about 0.083 octave.
    val shown = remember(result, gated, smoothingDen, autoWeights) {
        val base = (if (gated) result.gatedCurve else null) ?: result.magsDb
        if (smoothingDen < 0 && autoWeights != null) ResponseAnalyzer.smoothAdaptive(base, autoWeights)
        else ResponseAnalyzer.smooth(base, if (smoothingDen <= 0) 0f else 1f / smoothingDen)
    }
    // Bins with coherence above 0.25 are drawn in full color and the rest at 30% opacity. Each
    // series holds NaN where the other has data. The split is used only when the coherence array
    // matches the shown curve in length.
    val series = if (coh != null && coh.size == shown.size) {
        val ok = FloatArray(shown.size) { if (coh[it] > 0.25f) shown[it] else Float.NaN }
        val bad = FloatArray(shown.size) { if (coh[it] > 0.25f) Float.NaN else shown[it] }
        listOf(
            ResponseSeries(s.measuredSeries, colors.series1.copy(alpha = 0.3f), result.freqs, bad),
            ResponseSeries(s.measuredSeries, colors.series1, result.freqs, ok),
        )
    } else {
        listOf(ResponseSeries(s.measuredSeries, colors.series1, result.freqs, shown))
    }
    // The chart series share the measured label and the same frequency axis.
    ResponseChart(series, Modifier.fillMaxWidth().height(240.dp))
    Text(s.chartDragHint, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
    if (coh != null) {
        Text(s.ext.coherenceCaption, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
    }
    // The gated state starts from the gating stage being ON and resets with each new result. The
    // toggle is offered only when a gated curve was computed. Its caption also needs both the
    // valid-from frequency and the gate length.
    if (result.gatedCurve != null) {
        Spacer(Modifier.height(4.dp))
        FilterChip(selected = gated, onClick = { gated = !gated }, label = { Text(s.ext.gatedToggle) })
        if (gated && result.gateValidHz != null && result.gateMs != null) {
            Text(
                s.ext.gatedCaptionFmt.format(result.gateValidHz.roundToInt(), result.gateMs),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    Text(s.smoothing, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Auto chip is listed first, and only when adaptive weights exist.
        val options = listOfNotNull(
            (-1 to s.ext.pipeline.modeAuto).takeIf { autoWeights != null },
            0 to s.smoothingRaw, 12 to "1/12", 6 to "1/6", 3 to "1/3",
        )
        for ((den, label) in options) {
            // A chip only changes the local denominator. The curve is then recomputed through the
            // remember keys of shown.
            FilterChip(selected = smoothingDen == den, onClick = { smoothingDen = den }, label = { Text(label) })
        }
    }
    Spacer(Modifier.height(12.dp))

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Flatness is shown as ± with one decimal, so 2.345 gives ±2.3 dB. The extensions use the
        // long Hz format.
        DetailMetricTile(s.flatness, "±%.1f dB".format(result.flatnessDb), s.flatnessRange, Modifier.weight(1f))
        DetailMetricTile(s.bassExt, formatHzLong(result.bassExtensionHz), s.lowExtCaption, Modifier.weight(1f))
        DetailMetricTile(s.trebleExt, formatHzLong(result.trebleExtensionHz), s.highExtCaption, Modifier.weight(1f))
    }

    // THD and waterfall need the unlocked features.
    if (result.thdFreqs.isNotEmpty() && result.thdPercent.any { it > 0f }) {
        // THD is considered only with frequencies present and at least one positive percentage.
        // LockedChart decides whether the chart itself is drawn.
        LockedChart(s.thdTitle, s.thdCaption, unlocked, onUpgrade) {
            ThdChart(result.thdFreqs, result.thdPercent, Modifier.fillMaxWidth().height(150.dp))
        }
    }
    val csdSlices = result.csdSlices
    val csdTimes = result.csdTimesMs
    // The waterfall needs both its slices and their times.
    if (csdSlices != null && csdTimes != null) {
        LockedChart(s.waterfallTitle, s.waterfallCaption, unlocked, onUpgrade) {
            WaterfallChart(result.freqs, csdSlices, csdTimes, Modifier.fillMaxWidth().height(220.dp))
        }
    }
    Spacer(Modifier.height(16.dp))
    // The panel gets the unlocked flag and the upgrade callback, like the locked charts above.
    AcousticsPanel(
        result.freqs, result.excessPhaseDeg, result.groupDelayMs, result.rt60Seconds, result.rt60Method,
        unlocked, onUpgrade,
    )
    Spacer(Modifier.height(16.dp))

    // Actions: save (once), discuss with the AI, measure again / back to the setup.
    val saved = lastSaved
    // Once the model reports a saved measurement, the save button gives way to a confirmation.
    // Saving is offered only until lastSaved is set.
    if (saved != null) {
        Text("✓ ${s.savedToHistory}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(8.dp))
    } else {
        Button(onClick = { showSave = true }, modifier = Modifier.fillMaxWidth()) { Text(s.save) }
    }
    // The saved measurement takes priority as the AI reference, and otherwise the live one is
    // used. With neither, the button is hidden. The request is queued before the assistant is
    // opened.
    val forAi = saved ?: live
    if (forAi != null) {
        OutlinedButton(
            onClick = {
                AssistantLaunch.request(AssistantLaunch.Request(null, forAi.id, s.ext.aiRefPromptFmt.format(forAi.name)))
                openAssistant()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(s.ext.chatWithAi) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Measure again uses the start logic passed in by MeasureScreen, which repeats the volume
        // check for the playing modes.
        OutlinedButton(onClick = onMeasureAgain, modifier = Modifier.weight(1f)) { Text(s.measureAgain) }
        OutlinedButton(onClick = model::reset, modifier = Modifier.weight(1f)) { Text(s.adjustSettings) }
    }

    if (showSave) {
        val projects by model.projects.collectAsStateWithLifecycle()
        // The name and project choice live only while the dialog is shown. Each opening starts
        // from the model's default name and no project.
        var name by remember { mutableStateOf(model.defaultName()) }
        var projectId by remember { mutableStateOf<String?>(null) }
        // The project list is refreshed once each time the dialog opens.
        LaunchedEffect(Unit) { model.refreshProjects() }
        AlertDialog(
            onDismissRequest = { showSave = false },
            title = { Text(s.saveDialogTitle) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text(s.nameLabel) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    ProjectPicker(
                        projects = projects,
                        selectedId = projectId,
                        onSelect = { projectId = it },
                        onCreate = { model.createProject(it) },
                        onDelete = { model.deleteProject(it) },
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { model.saveMeasurement(name, projectId); showSave = false }) { Text(s.save) }
            },
            dismissButton = {
                TextButton(onClick = { showSave = false }) { Text(s.cancel) }
            },
        )
    }
}

/** A result chart that needs the unlocked features: title (with the lock chip while locked), caption, then [chart]. */
@Composable
private fun LockedChart(title: String, caption: String, unlocked: Boolean, onUpgrade: () -> Unit, chart: @Composable () -> Unit) {
    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        // While locked, the title row carries a lock chip that opens the upgrade flow, and the
        // chart is not composed at all. The title and caption are always shown.
        if (!unlocked) LockChip(onUpgrade)
    }
    Text(caption, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
    if (unlocked) {
        Spacer(Modifier.height(8.dp))
        chart()
    }
}
