package com.eldarix.sonoscope.ui

import android.content.Context
import android.net.Uri
import com.eldarix.sonoscope.data.Exporters
import com.eldarix.sonoscope.dsp.AnalysisResult
import kotlinx.coroutines.CoroutineScope

/** Writes the shown (smoothed) response as CSV into the document the user picked. */
internal class MeasurementDetailMeasurementDetailDialogCsvLauncherClosure(
    private val context: Context,
    private val uri: Uri,
    private val analysis: AnalysisResult,
    private val smoothed: FloatArray,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure opening or writing the picked document is swallowed, and a null stream from
        // the resolver writes nothing.
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(Exporters.csv(analysis, smoothed).toByteArray())
            }
        }
    }
}
