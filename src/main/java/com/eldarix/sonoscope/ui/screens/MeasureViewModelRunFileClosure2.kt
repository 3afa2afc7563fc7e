package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SpectrumEstimator
import kotlinx.coroutines.CoroutineScope

internal class MeasureViewModelRunFileClosure2(
    private val samples: FloatArray,
    private val model: MeasureViewModel,
) : suspend (CoroutineScope) -> AnalysisResult {
    override suspend fun invoke(scope: CoroutineScope): AnalysisResult {
        val SR = 48_000
        val fs = SpectrumEstimator.welchDb(
            samples, SR, pinkCompensate = model.comp.value == MeasureViewModel.SourceComp.PINK,
        )
        return ResponseAnalyzer.fromSpectrum(
            fs, sourceMode = "file",
            sourceLabel = model.fileName.value,
            recorded = null, sampleRate = SR,
        )
    }
}
