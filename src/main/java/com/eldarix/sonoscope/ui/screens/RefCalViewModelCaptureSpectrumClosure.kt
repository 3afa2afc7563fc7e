package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SpectrumEstimator
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/** Welch dB spectrum of a captured sweep, with the optional mic
 *  calibration applied using [micKey]'s profile. Clipped or too quiet
 *  captures fail with a [RefCalViewModel.CaptureFailure]. */
internal class RefCalViewModelCaptureSpectrumClosure(
    private val recorded: FloatArray, private val applyCalibration: Boolean,
    private val model: RefCalViewModel, private val micKey: String,
) : suspend (CoroutineScope) -> FloatArray {
    override suspend fun invoke(scope: CoroutineScope): FloatArray {
        val peak = recorded.fold(0f) { a, v -> maxOf(a, abs(v)) }
        if (peak > 0.98f) throw RefCalViewModel.CaptureFailure(RefCalViewModel.Failure.CLIPPED)
        if (peak < 0.005f) throw RefCalViewModel.CaptureFailure(RefCalViewModel.Failure.TOO_QUIET)
        val gains = if (applyCalibration) model.calStore.activeGainsAt(ResponseAnalyzer.logFreqs, micKey) else null
        // Absolute levels: derive shifts the sensitivity by the target's level against the reference.
        return SpectrumEstimator.welchDb(recorded, 48000, calibrationDb = gains, normalized = false)
    }
}
