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
        val SR = 48_000
        val fs = SpectrumEstimator.welchDb(
            samples, SR, pinkCompensation = model.comp.value == MeasureViewModel.SourceComp.PINK,
        )
        return ResponseAnalyzer.fromSpectrum(
            fs, mode = "file",
            sourceLabel = model.fileName.value,
            recording = null, sampleRate = SR,
        )
    }
}
