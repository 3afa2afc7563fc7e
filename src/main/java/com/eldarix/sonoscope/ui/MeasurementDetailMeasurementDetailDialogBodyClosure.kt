package com.eldarix.sonoscope.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.ui.charts.ResponseChart
import com.eldarix.sonoscope.ui.charts.ResponseSeries
import com.eldarix.sonoscope.ui.charts.ThdChart
import com.eldarix.sonoscope.ui.charts.WaterfallChart
import com.eldarix.sonoscope.ui.charts.formatHzLong
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.screens.InfoCard
import com.eldarix.sonoscope.ui.screens.latencyDriftLine
import com.eldarix.sonoscope.ui.theme.ChartColors
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Scrollable body of the saved-measurement dialog: header with the saved metadata, response
 * chart with 1/N smoothing, flatness/bass/treble metrics, THD, waterfall, acoustics, AutoEQ and
 * CSV/PNG export. Hoisted state and event lambdas arrive through the parameters below.
 */
internal class MeasurementDetailMeasurementDetailDialogBodyClosure(
    val strings: AppStrings,
    val measurement: SavedMeasurement,
    val smoothed: FloatArray,
    val colors: ChartColors,
    val showUpgrade: MutableState<Boolean>,
    val onDismiss: () -> Unit,
    val dateFmt: SimpleDateFormat,
    val projectName: String?,
    val gatedView: MutableState<Boolean>,
    val smoothingDen: MutableIntState,
    val featuresUnlocked: State<Boolean>,
    val csvLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val stamp: String,
    val pngLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val scope: CoroutineScope,
    val context: Context,
    val exportResult: AnalysisResult,
) {
    @Composable
    operator fun invoke() {
        // The body scrolls as one column, so every section below stacks vertically.
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            // Header: name + the condition metadata (date · project · mode · source · mic · calibration).
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    measurement.name,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = onDismiss,
                    content = { Icon(Icons.Filled.Close, contentDescription = strings.close) },
                )
            }
            // Each optional part is prefixed with " · ". Parts that are missing are skipped.
            val subtitle = buildString {
                append(dateFmt.format(Date(measurement.timestamp)))
                // A null project shows the "ungrouped" label, so this part is always present.
                append(" · ").append(projectName ?: strings.ungrouped)
                // An unrecognised mode string is shown as stored.
                measurement.mode?.let { mode ->
                    append(" · ").append(
                        when (mode) {
                            "sweep" -> strings.modeSelf
                            "passive" -> strings.modePassive
                            "file" -> strings.modeFile
                            "music" -> strings.ext.modeMusic
                            "mmm" -> strings.ext.mmmTitle
                            else -> mode
                        },
                    )
                }
                measurement.sourceLabel?.let { append(" · ").append(it) }
                // When savedMicName returns null, no mic part is added.
                savedMicName(strings, measurement.micLabel, measurement.micKind)?.let {
                    append(" · ")
                    append(strings.ext.mic.capturedWithFmt.format(it))
                }
                if (measurement.calibrated) {
                    append(" · ").append(strings.calAppliedBadge)
                }
            }
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            // Latency / drift / probe line, when any of it was stored.
            latencyDriftLine(
                strings = strings,
                linkLatencyMs = measurement.linkLatencyMs,
                clockDriftPpm = measurement.clockDriftPpm,
                probeSnrDb = measurement.probeSnrDb,
                sweepCount = measurement.sweepCount,
                humFundamentalHz = measurement.humFundamentalHz.takeIf { measurement.humDetected == true },
            )?.let { line ->
                Text(
                    line,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // The hum note needs humDetected exactly true and a stored fundamental. It is rounded
            // to whole Hz.
            if (measurement.humDetected == true) measurement.humFundamentalHz?.let { f0 ->
                Spacer(Modifier.height(8.dp))
                InfoCard(strings.ext.pipeline.humNoteFmt.format(f0.roundToInt()))
            }
            Spacer(Modifier.height(12.dp))

            // Response chart — dims the parts below the coherence threshold when stored.
            val coh = measurement.coherence
            // Coherence is used only with one value per smoothed point. Otherwise a single series
            // is drawn.
            val series = if (coh != null && coh.size == smoothed.size) {
                // A point at exactly 0.25 counts as low coherence.
                val threshold = 0.25f
                // Every point lands in exactly one of ok/bad, with NaN in the other array.
                val ok = FloatArray(smoothed.size) { if (coh[it] > threshold) smoothed[it] else Float.NaN }
                val bad = FloatArray(smoothed.size) { if (coh[it] > threshold) Float.NaN else smoothed[it] }
                listOf(
                    ResponseSeries(measurement.name, colors.series1.copy(alpha = 0.3f), measurement.freqs, bad),
                    ResponseSeries(measurement.name, colors.series1, measurement.freqs, ok),
                )
            } else {
                listOf(ResponseSeries(measurement.name, colors.series1, measurement.freqs, smoothed))
            }
            ResponseChart(
                series,
                Modifier.fillMaxWidth().height(240.dp),
            )
            // The caption shows whenever coherence is stored, even if a size mismatch skipped the
            // dimming.
            if (coh != null) {
                Text(
                    strings.ext.coherenceCaption,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }

            // Gated-view toggle, shown only when the capture stored a gated curve.
            if (measurement.gatedCurve != null) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = gatedView.value,
                        onClick = { gatedView.value = !gatedView.value },
                        label = { Text(strings.ext.gatedToggle) },
                    )
                    // The caption needs both gateValidHz and gateMs. The frequency is rounded to
                    // whole Hz.
                    if (gatedView.value && measurement.gateValidHz != null && measurement.gateMs != null) {
                        Text(
                            strings.ext.gatedCaptionFmt.format(
                                measurement.gateValidHz.roundToInt(),
                                measurement.gateMs,
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
                if (gatedView.value) {
                    Text(
                        strings.ext.gatedHelp,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            }

            // 1/N smoothing picker.
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(strings.smoothing, style = MaterialTheme.typography.labelLarge)
                // Denominator 0 means raw. The smoothed array comes from the caller, which reads
                // smoothingDen.
                val options = listOf(0 to strings.smoothingRaw, 12 to "1/12", 6 to "1/6", 3 to "1/3")
                for ((den, label) in options) {
                    FilterChip(
                        selected = smoothingDen.intValue == den,
                        onClick = { smoothingDen.intValue = den },
                        label = { Text(label) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // "%.1f" uses the default locale, so 3.24 prints as "±3.2 dB" or "±3,2 dB".
                DetailMetricTile(
                    title = strings.flatness,
                    value = "±%.1f dB".format(measurement.flatnessDb),
                    caption = strings.flatnessRange,
                    modifier = Modifier.weight(1f),
                )
                DetailMetricTile(
                    title = strings.bassExt,
                    value = formatHzLong(measurement.bassExtensionHz),
                    caption = strings.lowExtCaption,
                    modifier = Modifier.weight(1f),
                )
                DetailMetricTile(
                    title = strings.trebleExt,
                    value = formatHzLong(measurement.trebleExtensionHz),
                    caption = strings.highExtCaption,
                    modifier = Modifier.weight(1f),
                )
            }

            // THD — chart locked behind the upgrade.
            if (measurement.thdFreqs.isNotEmpty() && measurement.thdPercent.any { it > 0f }) {
                // THD appears only with frequencies and at least one positive value. All-zero data
                // hides the section.
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(strings.thdTitle, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    // Title and caption stay visible when locked; only the chart is withheld.
                    if (!featuresUnlocked.value) LockChip { showUpgrade.value = true }
                }
                Text(
                    strings.thdCaption,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
                if (featuresUnlocked.value) {
                    Spacer(Modifier.height(8.dp))
                    ThdChart(measurement.thdFreqs, measurement.thdPercent, Modifier.fillMaxWidth().height(150.dp))
                }
            }

            // Spectral-decay waterfall, when the capture carried the per-window series.
            val csdSlices = measurement.csdSlices
            val csdTimes = measurement.csdTimesMs
            // The waterfall needs both slices and their times.
            if (csdSlices != null && csdTimes != null) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        strings.waterfallTitle,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                    if (!featuresUnlocked.value) LockChip { showUpgrade.value = true }
                }
                Text(
                    strings.waterfallCaption,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
                if (featuresUnlocked.value) {
                    Spacer(Modifier.height(8.dp))
                    WaterfallChart(measurement.freqs, csdSlices, csdTimes, Modifier.fillMaxWidth().height(220.dp))
                }
            }

            // Phase / group delay / RT60 — shown when any of them was stored.
            val hasExcess = measurement.excessPhaseDeg != null
            val hasGd = measurement.groupDelayMs != null
            val hasRt60 = measurement.rt60Seconds != null
            // The panel gets null for whichever parts were not stored.
            if (hasExcess || hasGd || hasRt60) {
                Spacer(Modifier.height(16.dp))
                AcousticsPanel(
                    freqs = measurement.freqs,
                    phase = measurement.excessPhaseDeg,
                    groupDelay = measurement.groupDelayMs,
                    rt60 = measurement.rt60Seconds,
                    rt60Method = measurement.rt60Method,
                    unlocked = featuresUnlocked.value,
                    onLocked = { showUpgrade.value = true },
                )
            }

            // AutoEQ, when there is a response to work on.
            if (measurement.freqs.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                // While locked, the panel is passed expanded = false and its lock opens the
                // upgrade prompt.
                AutoEqPanel(
                    measurement = measurement,
                    expanded = featuresUnlocked.value,
                    onLockClick = { showUpgrade.value = true },
                )
            }

            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(strings.exportTitle, style = MaterialTheme.typography.labelLarge)
                // Both files share the same stamp. A locked tap opens the upgrade prompt instead.
                OutlinedButton(
                    onClick = {
                        if (featuresUnlocked.value) csvLauncher.launch("response-$stamp.csv") else showUpgrade.value = true
                    },
                    content = { Text(strings.exportCsv) },
                )
                OutlinedButton(
                    onClick = {
                        if (featuresUnlocked.value) pngLauncher.launch("response-$stamp.png") else showUpgrade.value = true
                    },
                    content = { Text(strings.exportPng) },
                )
                OutlinedButton(
                    onClick = {
                        if (featuresUnlocked.value) sharePng(scope, context, stamp, strings, exportResult, smoothed, measurement)
                        else showUpgrade.value = true
                    },
                    content = { Text(strings.ext.exportShare) },
                )
                // When locked, the chip follows the export buttons as a visible hint.
                if (!featuresUnlocked.value) LockChip { showUpgrade.value = true }
            }
        }
    }

}
