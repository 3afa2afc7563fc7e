/*
 * Shows a saved measurement in a near-full-width dialog, with a smoothing choice, an optional
 * gated curve, save-to-file export and an Auto-EQ panel. The dialog keeps the smoothing and gated
 * toggles in saveable state holders keyed by the record id, derives the smoothed curve from them,
 * and hands those holders, the export launchers and the derived data to the dialog body. CSV and
 * PNG saves run on the IO dispatcher once the user has picked a destination, and sharePng writes a
 * PNG to the cache and opens the share sheet. AutoEqPanel fits correction filters to the
 * 1/6-octave-smoothed magnitude only while features are unlocked, and shows them as a chart, a
 * text list and copy or share actions.
 */
package com.eldarix.sonoscope.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldarix.sonoscope.data.Exporters
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.AutoEq
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.ui.charts.ResponseChart
import com.eldarix.sonoscope.ui.charts.ResponseSeries
import com.eldarix.sonoscope.ui.charts.formatHzLong
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.theme.LocalChartColors
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Detail dialog for a saved [SavedMeasurement]: the response rederived from the
 * stored magnitude with switchable smoothing, plus CSV / PNG export and share.
 */
@Composable
fun MeasurementDetailDialog(
    m: SavedMeasurement,
    projectName: String?,
    onDismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    val colors = LocalChartColors.current
    val settings = LocalSettings.current
    val featuresUnlocked = settings.featuresUnlocked.collectAsStateWithLifecycle()
    // The state holder itself, not just its value, is handed to the dialog body so the body can
    // raise the upgrade prompt; rememberSaveable keeps it open across configuration changes.
    val showUpgradeState = rememberSaveable { mutableStateOf(false) }
    var showUpgrade by showUpgradeState

    // 0 = off; otherwise 1/N octave. The gated curve may be null, in which case
    // the plain magnitude is shown. Keyed by the record id so the view resets
    // per measurement.
    val smoothingDenState = rememberSaveable(m.id) { mutableIntStateOf(6) }
    // Defaults to 6, so a newly opened record starts at 1/6 octave; the id key in rememberSaveable
    // resets it to 6 when another record is shown.
    val smoothingDen by smoothingDenState
    val showGatedState = rememberSaveable(m.id) { mutableStateOf(false) }
    val showGated by showGatedState
    // If gated is on but gatedCurve is null, the elvis falls back to magsDb. A denominator of 6
    // becomes a width of 1/6 ≈ 0.167 octave, and 0 becomes 0f, which is passed as the "off" width.
    val smoothed = remember(m, smoothingDen, showGated) {
        val shown = (if (showGated) m.gatedCurve else null) ?: m.magsDb
        ResponseAnalyzer.smooth(shown, if (smoothingDen == 0) 0f else 1f / smoothingDen)
    }

    // Display format follows the device locale; the file-name stamp below fixes Locale.US so its
    // digits stay ASCII whatever the locale.
    val dateFmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    // Keyed by the id only, so the stamp is recomputed when another record is shown, not on other
    // changes to m.
    val fileStamp = remember(m.id) {
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(m.timestamp))
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when m changes; both export launchers and the dialog body reuse this one
    // result.
    val analysis = remember(m) { Exporters.fromSaved(m) }

    // Export goes through the system save-document sheet, so the user picks
    // where the file lands.
    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri ->
        if (uri != null) scope.launch(
            Dispatchers.IO,
            block = MeasurementDetailMeasurementDetailDialogCsvLauncherClosure(context, uri, analysis, smoothed),
        )
    }
    // A null uri means the user cancelled the save sheet, and nothing is written; otherwise the
    // closure gets the curve as smoothed at the moment of saving.
    val pngLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
    ) { uri ->
        if (uri != null) scope.launch(
            Dispatchers.IO,
            block = MeasurementDetailMeasurementDetailDialogPngLauncherClosure(context, uri, analysis, smoothed, m),
        )
    }

    // usePlatformDefaultWidth is false so the Surface's 0.95 width fraction sets the dialog width
    // instead of the platform default.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f).padding(vertical = 24.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            content = {
                MeasurementDetailMeasurementDetailDialogBodyClosure(
                    strings, m, smoothed, colors, showUpgradeState, onDismiss, dateFmt, projectName,
                    showGatedState, smoothingDenState, featuresUnlocked, csvLauncher, fileStamp, pngLauncher,
                    scope, context, analysis,
                )()
            },
        )
    }

    // Drawn outside the Dialog block; clearing showUpgrade removes it without closing the detail
    // dialog.
    if (showUpgrade) UpgradeDialog(onDismiss = { showUpgrade = false })
}

/** Render the PNG and hand it to the system share sheet. */
internal fun sharePng(
    scope: CoroutineScope,
    context: Context,
    fileStamp: String,
    strings: AppStrings,
    analysis: AnalysisResult,
    smoothed: FloatArray,
    measurement: SavedMeasurement,
) {
    // runCatching swallows every failure here, from file writes, the FileProvider lookup or
    // startActivity, so a failed share shows no error.
    scope.launch(Dispatchers.IO) {
        runCatching {
            // mkdirs creates the cache "share" subfolder on first use; on later calls it leaves
            // the existing folder alone. A later share with the same stamp overwrites the earlier
            // file.
            val dir = File(context.cacheDir, "share").apply { mkdirs() }
            val file = File(dir, "response-$fileStamp.png")
            // PNG is lossless, so the quality value 100 has no effect; use closes the stream even
            // if rendering or compression throws.
            FileOutputStream(file).use { out ->
                Exporters.renderPng(
                    analysis, smoothed, "SonoScope · ${measurement.name}",
                ).compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // The authority is the package name plus ".fileprovider", so the content URI resolves
            // only through a provider registered under that name.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(send, strings.ext.exportShare))
        }
    }
}

/**
 * The expanded parameter is not read; the panel's open state comes from its own saveable open
 * flag.
 */
@Composable
internal fun AutoEqPanel(
    measurement: SavedMeasurement,
    expanded: Boolean,
    onLockClick: () -> Unit,
) {
    val strings = LocalStrings.current
    val colors = LocalChartColors.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // open and withTilt reset per record through the id key, while copied is plain remember and
    // survives record changes.
    var open by rememberSaveable(measurement.id) { mutableStateOf(false) }
    var withTilt by rememberSaveable(measurement.id) { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }

    val features = LocalSettings.current.featuresUnlocked.collectAsStateWithLifecycle()
    // THD data counts only if there are frequencies and at least one percentage above zero; all
    // zeros behaves as no THD.
    val withThd = measurement.thdFreqs.isNotEmpty() && measurement.thdPercent.any { it > 0f }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                // When locked, a tap asks the caller to show the lock flow instead of expanding
                // the panel.
                if (features.value) open = !open else onLockClick()
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                strings.ext.autoEqTitle,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            if (features.value && withThd) {
                Text(
                    strings.ext.autoEqThdBadge,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.tertiary,
                )
                Spacer(Modifier.width(8.dp))
            }
            if (!features.value) {
                LockChip(onLockClick)
            } else {
                Icon(
                    if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.secondary,
                )
            }
        }
        Text(
            strings.ext.autoEqCaption,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        // Locked panels stop after the header and caption, and unlocked ones stay closed until
        // tapped, so the fit below is only computed when it is shown.
        if (!features.value) return@Column
        if (!open) return@Column

        Spacer(Modifier.height(8.dp))
        // Toggling tilt also clears copied, since the filters on the clipboard no longer match the
        // new fit.
        FilterChip(
            selected = withTilt,
            onClick = { withTilt = !withTilt; copied = false },
            label = { Text(strings.ext.autoEqTilt) },
        )
        Spacer(Modifier.height(8.dp))

        // Past the early return features.value is always true here, so allowSubCorrection is
        // always true; THD arrays are passed only when withThd holds, otherwise null.
        val fit = remember(measurement.id, withTilt, features.value) {
            AutoEq.fit(
                freqs = measurement.freqs,
                magsDb = ResponseAnalyzer.smooth(measurement.magsDb, 1f / 6f),
                withTilt = withTilt,
                thdFreqs = if (withThd) measurement.thdFreqs else null,
                thdPercent = if (withThd) measurement.thdPercent else null,
                allowSubCorrection = features.value,
            )
        }

        // With no filters the panel shows a single message and skips the chart, list and buttons.
        if (fit.filters.isEmpty()) {
            Text(
                strings.ext.autoEqNone,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            return@Column
        }

        // Before (faint) vs after-correction (accent).
        val smoothed = remember(measurement.id) {
            // Same 1/6-octave smoothing as the fit's input, so the faint curve is what the fit was
            // computed from.
            ResponseAnalyzer.smooth(measurement.magsDb, 1f / 6f)
        }
        // Both series share measurement.freqs as the x axis, pairing the faded measured curve with
        // fit.correctedDb.
        ResponseChart(
            series = listOf(
                ResponseSeries(strings.measuredSeries, colors.series1.copy(alpha = 0.45f), measurement.freqs, smoothed),
                ResponseSeries(strings.ext.autoEqPredicted, colors.series2, measurement.freqs, fit.correctedDb),
            ),
            modifier = Modifier.fillMaxWidth().height(200.dp),
        )
        Spacer(Modifier.height(8.dp))

        // Filter list as plain lines.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                // Locale.US keeps the dot decimal; for example, filter 0 with gain 2.0 and Q 1.414
                // prints "1.  PK  <freq>  +2.0 dB  Q 1.4", the sign always shown by %+.
                fit.filters.forEachIndexed { i, f ->
                    Text(
                        text = "%d.  PK  %s  %+.1f dB  Q %.1f".format(
                            Locale.US, i + 1, formatHzLong(f.fcHz), f.gainDb, f.q,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The when must cover every Note value, so adding a value to the enum needs a
                    // new branch here.
                    f.note?.let { note ->
                        val text = when (note) {
                            AutoEq.Note.BOOST_CAPPED_THD -> strings.ext.autoEqNoteThd
                            AutoEq.Note.BELOW_ROLLOFF -> strings.ext.autoEqNoteRolloff
                        }
                        Text(
                            "    ⚑ $text",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                }
                // The knee is rounded before formatting, so 87.6 Hz is shown as 88.
                fit.kneeHz?.let { knee ->
                    Spacer(Modifier.height(4.dp))
                    Text(
                        strings.ext.autoEqKneeFmt.format(knee.roundToInt()),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Clipboard gets the asText form while Share sends the asEqApo form, so the two
            // outputs differ in format.
            OutlinedButton(onClick = {
                clipboard.setText(AnnotatedString(AutoEq.asText(fit.filters)))
                copied = true
            }) {
                Text(if (copied) strings.ext.autoEqCopied else strings.ext.autoEqCopy)
            }
            OutlinedButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, AutoEq.asEqApo(fit.filters))
                }
                context.startActivity(Intent.createChooser(send, strings.ext.exportShare))
            }) { Text(strings.ext.exportShare) }
        }
    }
}

/**
 * Shows the value in the larger style above its title and caption, all centred within the card.
 */
@Composable
internal fun DetailMetricTile(title: String, value: String, caption: String, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(value, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center)
            Text(caption, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center)
        }
    }
}
