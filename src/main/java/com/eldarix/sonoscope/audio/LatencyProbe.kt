package com.eldarix.sonoscope.audio

import android.content.Context
import com.eldarix.sonoscope.dsp.Fft
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SignalGenerator
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/** Plays an exp-sweep probe while recording and deconvolves to recover
 *  end-to-end output→input latency and correlation SNR.
 */
object LatencyProbe {

    private const val F1 = 300.0
    private const val F2 = 6000.0
    private const val CHIRP_SECONDS = 0.15
    private const val PAD_SECONDS = 0.06
    private const val CAPTURE_SECONDS = 1.5
    private const val MIN_SNR_DB = 12f   // below this, do NOT report a latency figure

    /** Probe result. [noise] is the start of the recorded buffer, before the
     *  probe arrived. Null when that lead-in is shorter than the search offset. */
    class Probe(
        val latencySamples: Int,
        val snrDb: Float,
        val atMillis: Long,
        val clipped: Boolean = false,
        val noise: FloatArray? = null
    ) {
        /**
         * 480 samples → 10 ms at the fixed 48 kHz rate.
         */
        val latencyMs: Float get() = latencySamples * 1000f / 48000
    }

    /** Runs a probe at [levelDb] dBFS. Returns null if recording fails or
     *  the deconvolution SNR is below MIN_SNR_DB — silence in the room or
     *  a broken mic shouldn't produce a bogus latency number. */
    suspend fun measure(context: Context, levelDb: Float): Probe? {
        val sampleRate = 48000
        // dBFS to linear gain: -20 dB → 0.1, 0 dB → 1.0.
        val amp = 10.0.pow(levelDb / 20.0).toFloat()
        val chirp = SignalGenerator.expSweep(
            sampleRate, CHIRP_SECONDS, F1, F2, amp
        )
        // 0.06 s × 48000 = 2880 silent samples on each side of the 7200-sample chirp, so playable
        // is 12960 samples.
        val pre = (PAD_SECONDS * sampleRate).toInt()
        val playable = FloatArray(pre + chirp.samples.size + pre)
        chirp.samples.copyInto(playable, pre)

        // 1.5 s × 48000 = 72000 samples.
        val captureTarget = (sampleRate * CAPTURE_SECONDS).toInt()
        val recorded = try {
            AudioIo.playAndRecord(context, playable, captureTarget)
        } catch (c: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // probe.
            throw c
        } catch (e: Exception) {
            return null
        }
        val atMillis = System.currentTimeMillis()

        // Search offset: an eighth of a second, capped at the capture length.
        val preRoll = sampleRate / 8
        val searchStart = min(preRoll, captureTarget)
        val found = findLatency(recorded, playable, chirp.inverse, searchStart, sampleRate)
        if (found == null) return null

        // Clipping check on the captured buffer.
        val clipped = ResponseAnalyzer.detectClipping(recorded)
        // Lead-in from before the probe arrived. Slice up to the
        // latencySamples boundary so it contains no probe.
        val noiseStart = (searchStart + found.first).coerceAtMost(recorded.size)
        // Lead-in is kept only when the probe arrived at least preRoll (6000) samples in, and is
        // capped at one second (48000 samples).
        val noise = if (noiseStart >= preRoll) recorded.copyOfRange(0, min(noiseStart, sampleRate)) else null
        return Probe(found.first, found.second, atMillis, clipped, noise)
    }

    /** SNR-gated peak detector. Requires the deconvolved peak to exceed
     *  the deconvolved-signal noise floor by at least [MIN_SNR_DB] dB
     *  before returning a latency figure — otherwise null. */
    fun findLatency(
        recorded: FloatArray, played: FloatArray, inverse: FloatArray, preRollSamples: Int, sampleRate: Int
    ): Pair<Int, Float>? {
        // Deconvolve both signals with the inverse sweep by multiplying
        // their spectra with the inverse sweep's spectrum.
        val n = Fft.nextPow2(max(recorded.size, played.size) + inverse.size - 1)
        val invRe = FloatArray(n).also { inverse.copyInto(it, 0) }
        val invIm = FloatArray(n)
        Fft.fft(invRe, invIm)

        fun deconvolve(signal: FloatArray): FloatArray {
            val re = FloatArray(n); signal.copyInto(re, 0)
            val im = FloatArray(n)
            Fft.fft(re, im)
            for (k in 0 until n) {
                val a = re[k]; val b = im[k]
                val c = invRe[k]; val d = invIm[k]
                // Complex product (a+bi)(c+di).
                re[k] = a * c - b * d
                im[k] = a * d + b * c
            }
            Fft.fft(re, im, true)
            return re
        }

        // Peak of the played reference; its position is subtracted from the
        // recorded peak to get the latency.
        val deconvolvedPlayed = deconvolve(played)
        // The played reference convolved with the inverse sweep spans played.size + inverse.size
        // samples.
        val limitPlayed = min(played.size + inverse.size, deconvolvedPlayed.size)
        var playedPeak = 0
        var playedVal = 0f
        for (s in 0 until limitPlayed) {
            val v = abs(deconvolvedPlayed[s])
            if (v > playedVal) { playedVal = v; playedPeak = s }
        }

        val deconvolvedRecorded = deconvolve(recorded)
        val limit = min(recorded.size, deconvolvedRecorded.size)
        var peak = 0
        var peakVal = 0f
        for (s in 0 until limit) {
            val v = abs(deconvolvedRecorded[s])
            if (v > peakVal) { peakVal = v; peak = s }
        }
        // An all-zero recording has no peak.
        if (peakVal <= 0f) return null
        // Noise floor: RMS of the recorded deconvolved signal outside
        // ±10 ms around the peak.
        val half = sampleRate / 100
        var sumSq = 0.0
        var count = 0
        for (s in 0 until limit) {
            if (abs(s - peak) > half) {
                val v = deconvolvedRecorded[s].toDouble()
                sumSq += v * v; count++
            }
        }
        // Zero when the whole buffer lies within ±10 ms of the peak.
        if (count == 0) return null
        val noiseRms = sqrt(sumSq / count).toFloat()
        if (noiseRms <= 0f) return null
        // Any FFT scaling cancels in this ratio; a peak 4× the noise RMS gives about 12.04 dB,
        // just above MIN_SNR_DB.
        val snrDb = 20f * log10(peakVal / noiseRms)
        if (snrDb < MIN_SNR_DB) return null
        val latency = peak - preRollSamples - playedPeak
        // Allow up to 20 ms of early arrival (clamped to 0); reject
        // anything beyond the searched window.
        if (latency < -sampleRate / 50 || latency > limit) return null
        return max(0, latency) to snrDb
    }
}
