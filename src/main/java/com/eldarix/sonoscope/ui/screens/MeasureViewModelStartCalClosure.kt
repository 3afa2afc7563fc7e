package com.eldarix.sonoscope.ui.screens

import android.app.Application
import com.eldarix.sonoscope.audio.MicDevices
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import kotlinx.coroutines.CoroutineScope

/** Calibration gains of the current microphone, sampled at the analyzer's log-frequency grid. */
internal class MeasureViewModelStartCalClosure(
    private val model: MeasureViewModel,
) : suspend (CoroutineScope) -> FloatArray? {
    override suspend fun invoke(scope: CoroutineScope): FloatArray? =
        model.calStore.activeGainsAt(
            ResponseAnalyzer.logFreqs,
            MicDevices.currentKey(model.getApplication<Application>()))
}
