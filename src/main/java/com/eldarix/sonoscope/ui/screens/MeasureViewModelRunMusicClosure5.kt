package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.audio.LatencyProbe
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SpectrumEstimator
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

internal class MeasureViewModelRunMusicClosure5(
    private val recorded: FloatArray,
    private val stimulus: FloatArray,
    private val cal: FloatArray?,
    private val model: MeasureViewModel,
    private val latencySamples: Int?,
    private val probe: AtomicReference<LatencyProbe.Probe?>,
    private val fs: Int,
) : suspend (CoroutineScope) -> AnalysisResult {
    override suspend fun invoke(scope: CoroutineScope): AnalysisResult {
        val SR = 48_000
        var peak = 0f
        for (v in recorded) peak = maxOf(peak, abs(v))
        val tf = SpectrumEstimator.transfer(stimulus, recorded, SR, cal)
        return ResponseAnalyzer.fromSpectrum(
            tf.magsDb, sourceMode = "music",
            sourceLabel = model.fileName.value,
            recorded = recorded, sampleRate = SR,
            clipDetected = peak > 0.98f,
            silenceDetected = peak < 0.005f,
            calibrationHeld = cal != null,
            transferCoherence = tf.coherence,
        ).copy(
            latencyMs = latencySamples?.let { it * 1000f / fs },
            latencyMeasured = probe.get() == null && latencySamples != null,
            latencySnrDb = probe.get()?.snrDb,
        )
    }
}
