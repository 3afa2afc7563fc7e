/*
 * Builds the music-mode result. It finds the recording's peak, then estimates the transfer from
 * the played stimulus to the recording, with optional mic calibration. The magnitudes and
 * coherence are analyzed, and latency data is added to a copy of the result.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.audio.LatencyProbe
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SpectrumEstimator
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

internal class MeasureViewModelRunMusicAnalysisClosure(
    private val recorded: FloatArray,
    private val stimulus: FloatArray,
    private val cal: FloatArray?,
    private val model: MeasureViewModel,
    private val latencySamples: Int?,
    private val probe: AtomicReference<LatencyProbe.Probe?>,
    private val fs: Int,
) : suspend (CoroutineScope) -> AnalysisResult {
    override suspend fun invoke(scope: CoroutineScope): AnalysisResult {
        // Peak of the absolute samples; with an empty recording it stays 0, so the low-signal flag
        // is set.
        var peak = 0f
        for (v in recorded) peak = maxOf(peak, abs(v))
        // Gives the result its clipped flag above 0.98 of full scale and its low-signal flag below
        // 0.005; a peak of 0.003, for example, sets lowSignal.
        val tf = SpectrumEstimator.transfer(stimulus, recorded, fs, cal)
        // Samples become milliseconds: 2400 samples at 48000 Hz give 50 ms. Latency counts as
        // cached when it is known but the reference holds no probe.
        return ResponseAnalyzer.fromSpectrum(
            tf.magsDb, mode = "music",
            sourceLabel = model.fileName.value,
            recording = recorded, sampleRate = fs,
            clipped = peak > 0.98f,
            lowSignal = peak < 0.005f,
            calibrated = cal != null,
            coherence = tf.coherence,
        ).copy(
            linkLatencyMs = latencySamples?.let { it * 1000f / fs },
            latencyFromCache = probe.get() == null && latencySamples != null,
            probeSnrDb = probe.get()?.snrDb,
        )
    }
}
