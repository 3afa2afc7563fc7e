/*
 * Analyzes an already loaded sample buffer as a file measurement. It takes a Welch dB spectrum,
 * with pink compensation when the model's source compensation is PINK, and turns it into an
 * analysis result labelled with the file name.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SpectrumEstimator
import kotlinx.coroutines.CoroutineScope

internal class MeasureViewModelRunFileClosure(
    private val samples: FloatArray,
    private val model: MeasureViewModel,
) : suspend (CoroutineScope) -> AnalysisResult {
    override suspend fun invoke(scope: CoroutineScope): AnalysisResult {
        // The rate is fixed here rather than read from the file, and the same value goes to both
        // the estimator and the analyzer.
        val sampleRate = 48_000
        val magsDb = SpectrumEstimator.welchDb(
            samples, sampleRate, pinkCompensation = model.comp.value == MeasureViewModel.SourceComp.PINK,
        )
        // No recording is attached, so the result carries only the spectrum.
        return ResponseAnalyzer.fromSpectrum(
            magsDb, mode = "file",
            sourceLabel = model.fileName.value,
            recording = null, sampleRate = sampleRate,
        )
    }
}
