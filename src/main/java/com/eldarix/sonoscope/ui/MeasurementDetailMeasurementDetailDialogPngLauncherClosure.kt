package com.eldarix.sonoscope.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.eldarix.sonoscope.data.Exporters
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.dsp.AnalysisResult
import kotlinx.coroutines.CoroutineScope

/** Renders the shown (smoothed) response as a PNG into the document the user picked. */
internal class MeasurementDetailMeasurementDetailDialogPngLauncherClosure(
    private val context: Context,
    private val uri: Uri,
    private val analysis: AnalysisResult,
    private val smoothed: FloatArray,
    private val measurement: SavedMeasurement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are swallowed and a null stream writes nothing. PNG is lossless, so the quality
        // argument 100 has no effect on the output.
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                Exporters.renderPng(analysis, smoothed, "SonoScope · ${measurement.name}")
                    .compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }
    }
}
