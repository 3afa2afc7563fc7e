package com.eldarix.sonoscope.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.eldarix.sonoscope.data.PipelineStage
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.data.StageConfig
import com.eldarix.sonoscope.data.StageMode
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.i18n.PipelineStrings
import com.eldarix.sonoscope.ui.i18n.StageText
import com.eldarix.sonoscope.ui.screens.MeasureViewModel

/**
 * Measurement-pipeline panel — the user-facing guide to (and override of) Sonoscope's auto
 * processing. It renders a compact "the pipeline" strip listing only the stages relevant to the
 * current mode (less is more); tapping a stage opens a bottom sheet describing it and choosing Auto
 * / On / Off.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PipelinePanel(mode: MeasureViewModel.Mode, modifier: Modifier = Modifier) {
    val t = LocalStrings.current.ext.pipeline
    val settings: SettingsStore = LocalSettings.current
    val pipeline = settings.pipeline
    val configs by pipeline.configs.collectAsStateWithLifecycle()
    val vip by settings.featuresUnlocked.collectAsStateWithLifecycle()
    // Saveable, so the open strip, the open sheet and the upgrade dialog survive activity
    // recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var sheetStage by rememberSaveable { mutableStateOf<PipelineStage?>(null) }
    var showUpgrade by rememberSaveable { mutableStateOf(false) }

    fun stageText(t: PipelineStrings, stage: PipelineStage): StageText = when (stage) {
        PipelineStage.LATENCY_PROBE -> t.probe
        PipelineStage.LEVEL_CHECK -> t.levelCheck
        PipelineStage.SWEEP_LENGTH -> t.sweepLength
        PipelineStage.AVERAGING -> t.averaging
        PipelineStage.HUM_REMOVAL -> t.humRemoval
        PipelineStage.SMOOTHING -> t.smoothing
        PipelineStage.GATING -> t.gating
    }

    fun modeLabel(t: PipelineStrings, m: StageMode): String = when (m) {
        StageMode.AUTO -> t.modeAuto
        StageMode.ON -> t.modeOn
        StageMode.OFF -> t.modeOff
    }

    // Stages that need the unlocked features; while locked, their sheet shows a note and a lock
    // chip instead of the Auto/On/Off choice.
    val vipStages = setOf(PipelineStage.HUM_REMOVAL, PipelineStage.SMOOTHING, PipelineStage.GATING)

    // Stages that actually run in this mode.
    val stages = when (mode) {
        // Every stage runs in this mode.
        MeasureViewModel.Mode.SELF -> PipelineStage.signalFlowOrder.toSet()
        MeasureViewModel.Mode.MUSIC -> setOf(PipelineStage.LATENCY_PROBE, PipelineStage.LEVEL_CHECK, PipelineStage.SMOOTHING)
        MeasureViewModel.Mode.PASSIVE -> setOf(PipelineStage.LEVEL_CHECK, PipelineStage.SMOOTHING)
        MeasureViewModel.Mode.FILE -> emptySet()
    }
    // Filtering signalFlowOrder, rather than iterating the set, keeps the chips in signal-flow
    // order whatever the set's order.
    val stageList = PipelineStage.signalFlowOrder.filter { it in stages }
    // No stages to tune in this mode: show a note rather than an empty on/off panel.
    if (stageList.isEmpty()) {
        Text(
            text = t.fileNote,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
            modifier = modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp),
        )
        // Returning here also skips the sheet and the upgrade dialog, so neither can show in this
        // mode.
        return
    }
    // The localized flow line is split into one label per stage and indexed by each stage's
    // position in signalFlowOrder, so its parts must follow that order. In PASSIVE, only the parts
    // at the LEVEL_CHECK and SMOOTHING positions are kept. If the line has fewer parts, getOrNull
    // drops the missing labels instead of throwing.
    val flowParts = t.flowLine.split(" → ")
    val labels = PipelineStage.signalFlowOrder.mapIndexedNotNull { i, s ->
        if (s in stages) flowParts.getOrNull(i) else null
    }.joinToString(" → ")

    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            // tappable header. The Reset affordance sits inside but is a separate text button with
            // its own click.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(t.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f).padding(vertical = 8.dp))
                // Resets every shown stage to Auto; only shown while the strip is open.
                if (expanded) {
                    // Only the stages shown in this mode are reset, so overrides on hidden stages
                    // survive. Locked stages are reset too, because no unlock check is made here.
                    TextButton(onClick = { stageList.forEach { pipeline.setMode(it, StageMode.AUTO) } }) {
                        ClearOverridesLabel(t)
                    }
                }
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.secondary,
                )
            }
            if (expanded) {
                Text(labels, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
                Spacer(Modifier.height(8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    for (s in stageList) {
                        // A stage with no stored config is shown with a default StageConfig.
                        val cfg = configs[s] ?: StageConfig()
                        FilterChip(
                            selected = cfg.mode != StageMode.AUTO,
                            onClick = { sheetStage = s },
                            label = { Text("${stageText(t, s).name}: ${modeLabel(t, cfg.mode)}") },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }

    // Per-stage detail + control sheet for the tapped stage.
    sheetStage?.let { stage ->
        val txt = stageText(t, stage)
        // Read from the collected configs on every composition, so picking a mode updates the
        // selected segment while the sheet stays open.
        val cfg = configs[stage] ?: StageConfig()
        // Dismissing clears sheetStage, which removes the sheet from composition.
        ModalBottomSheet(onDismissRequest = { sheetStage = null }) {
            Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(txt.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    if (stage in vipStages && !vip) LockChip { showUpgrade = true }
                }
                Spacer(Modifier.height(8.dp))
                Text(txt.desc, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                // Locked for a Free user: show a note instead of the Auto/On/Off choice.
                if (stage in vipStages && !vip) {
                    Text(t.stageVipNote, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                } else {
                    val modes = listOf(StageMode.AUTO, StageMode.ON, StageMode.OFF)
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        modes.forEachIndexed { i, m ->
                            SegmentedButton(
                                selected = cfg.mode == m,
                                onClick = { pipeline.setMode(stage, m) },
                                shape = SegmentedButtonDefaults.itemShape(index = i, count = modes.size),
                            ) { Text(modeLabel(t, m)) }
                        }
                    }
                }
            }
        }
    }

    // Upgrade dialog opened from the lock chip of a locked stage.
    if (showUpgrade) {
        // Kept separate from sheetStage, so the dialog can open on top of the still-open sheet.
        UpgradeDialog(onDismiss = { showUpgrade = false })
    }
}

/** Label of the strip's reset button, which puts every shown stage back to Auto. */
@Composable
fun ClearOverridesLabel(t: PipelineStrings) {
    Text(t.allAuto)
}
