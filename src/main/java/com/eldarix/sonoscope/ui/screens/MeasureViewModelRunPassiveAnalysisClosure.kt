/*
 * Analyzes a passive recording at a fixed 48000 Hz. Its peak sets the clipped and low-signal
 * flags. A Welch dB spectrum, with optional pink compensation and mic calibration, is turned into
 * a passive result.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SpectrumEstimator
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal class MeasureViewModelRunPassiveAnalysisClosure(
    private val recorded: FloatArray,
    private val model: MeasureViewModel,
    private val cal: FloatArray?,
) : suspend (CoroutineScope) -> AnalysisResult {
    override suspend fun invoke(scope: CoroutineScope): AnalysisResult {
        val sampleRate = 48_000
        var peak = 0f
        // An empty recording leaves the peak at 0, so it is flagged as low signal.
        for (v in recorded) peak = maxOf(peak, abs(v))
        val magsDb = SpectrumEstimator.welchDb(
            recorded, sampleRate,
            pinkCompensation = model.comp.value == MeasureViewModel.SourceComp.PINK,
            calibrationDb = cal,
        )
        // The source label is the lowercase compensation name, so PINK becomes pink.
        return ResponseAnalyzer.fromSpectrum(
            magsDb, mode = "passive",
            sourceLabel = model.comp.value.name.lowercase(),
            recording = recorded, sampleRate = sampleRate,
            clipped = peak > 0.98f,
            lowSignal = peak < 0.005f,
            calibrated = cal != null,
        )
    }
}
