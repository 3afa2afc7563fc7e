package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioRecord
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.dsp.Fft
import com.eldarix.sonoscope.dsp.NoiseAnalyzer
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Continuous microphone -> smoothed 1/3-octave band levels (dB).
 * Runs on its own coroutine until stopped.
 */
class MicAnalyzer(private val context: Context) {
    private val settings by lazy { SettingsStore.get(context) }
    // Log-spaced 1/3-octave centers, 20 Hz .. 20 kHz
    companion object {
        const val FFT_SIZE = 8192
        const val HOP = 2048
        const val FLOOR_DB = -100f
        val BAND_CENTERS = floatArrayOf(
            20f, 25f, 31.5f, 40f, 50f, 63f, 80f, 100f, 125f, 160f, 200f, 250f,
            315f, 400f, 500f, 630f, 800f, 1000f, 1250f, 1600f, 2000f, 2500f, 3150f,
            4000f, 5000f, 6300f, 8000f, 10000f, 12500f, 16000f, 20000f
        )
    }

    private var job: Job? = null

    // Latest smoothed band levels (dB)
    private val _bandsDb = MutableStateFlow(FloatArray(BAND_CENTERS.size) { FLOOR_DB })
    val bandsDb: StateFlow<FloatArray> = _bandsDb

    // Per-band peak-hold (slow decay)
    private val _peaksDb = MutableStateFlow(FloatArray(BAND_CENTERS.size) { FLOOR_DB })
    val peaksDb: StateFlow<FloatArray> = _peaksDb

    // Optional per-frame callback invoked right after a frame is computed
    @Volatile var onBands: ((FloatArray) -> Unit)? = null

    private val _micError = MutableStateFlow(false)
    val micError: StateFlow<Boolean> = _micError

    // Clip-warning: full-scale-ish peak on recent input (brief hold so it reads as a flash)
    private val _clipping = MutableStateFlow(false)
    val clipping: StateFlow<Boolean> = _clipping

    // Spectral mains-hum detector: the detected hum frequency once sustained ~50/60 Hz
    // tonal energy is found, else null. Only evaluated when the settings hum alert is
    // enabled; re-evaluated at ~2 Hz.
    private val _humHz = MutableStateFlow<Float?>(null)
    val humHz: StateFlow<Float?> = _humHz

    // Smoothing: faster when true, slower when false
    @Volatile var fastAveraging = true

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) { run() }
    }

    fun stop() {
        // Cancellation is seen only between reads, so a blocked read returns first; run() then
        // stops recording in its finally block.
        job?.cancel()
        job = null
    }

    private suspend fun run() {
        _micError.value = false
        _clipping.value = false
        _humHz.value = null
        val record = try { AudioIo.createRecord(context) } catch (e: Exception) {
            _micError.value = true; return
        }
        val ring = FloatArray(FFT_SIZE)
        val hop = FloatArray(HOP)
        val win = FloatArray(FFT_SIZE) { i -> (0.5 - 0.5 * cos(2 * PI * i / (FFT_SIZE - 1))).toFloat() }
        val re = FloatArray(FFT_SIZE)
        val im = FloatArray(FFT_SIZE)
        val smoothed = FloatArray(BAND_CENTERS.size)
        val peakDb = FloatArray(BAND_CENTERS.size) { FLOOR_DB }
        val n = FFT_SIZE
        // The rate is fixed here, so band bins and hum bin spacing assume the record delivers 48
        // kHz.
        val sr = 48000

        // Precompute band bin ranges
        val half = 2.0.pow(1.0 / 6.0)
        val lo = IntArray(BAND_CENTERS.size)
        val hi = IntArray(BAND_CENTERS.size)
        for (b in BAND_CENTERS.indices) {
            // Each band spans center/2^(1/6) to center*2^(1/6), mapped to bins of 48000/8192 ≈
            // 5.86 Hz. For example, 1000 Hz covers bins 152..192 and 20 Hz only bins 3..4. DC is
            // excluded and neighbouring bands can share an edge bin.
            lo[b] = max(1, (BAND_CENTERS[b] / half * n.toDouble() / sr.toDouble()).roundToInt())
            hi[b] = min(n / 2, (BAND_CENTERS[b] * half * n.toDouble() / sr.toDouble()).roundToInt())
        }

        var clipHold = 0
        // Spectral mains-hum state. humStreak counts consecutive checks the same band
        // won (for the stability check); humMissStreak counts consecutive checks no
        // tone won, so a held display survives a short detection gap but only clears
        // after 2 misses.
        var humFrame = 0
        var humStreak = 0
        var humMissStreak = 0
        var humCandidate: Float? = null
        try {
            AudioIo.startRecording(record)
            while (coroutineContext.isActive) {
                // read exactly HOP samples
                var got = 0
                while (got < HOP) {
                    val r = record.read(hop, got, HOP - got, AudioRecord.READ_BLOCKING)
                    if (r <= 0) { _micError.value = true; break }
                    got += r
                }
                // A failed or empty read ends the loop; the finally block still stops recording
                // and micError stays set.
                if (got < HOP) break
                // slide ring
                System.arraycopy(ring, HOP, ring, 0, FFT_SIZE - HOP)
                System.arraycopy(hop, 0, ring, FFT_SIZE - HOP, HOP)

                // Clip-warning: peak |sample| of this hop vs a near-full-scale threshold
                // (float PCM, so 1.0 = digital full scale). Hold the warning visible for
                // ~12 frames so a single brief flash still reads.
                var hopPeak = 0f
                for (i in 0 until HOP) hopPeak = max(hopPeak, abs(hop[i]))
                // 12 frames is about 0.5 s of hold; each new clip restarts it.
                clipHold = if (hopPeak > 0.985f) 12 else (clipHold - 1).coerceAtLeast(0)
                _clipping.value = clipHold > 0

                // window + FFT
                for (i in 0 until n) { re[i] = ring[i] * win[i]; im[i] = 0f }
                Fft.fft(re, im)

                // Spectral mains-hum detector, sharing this FFT. Gated by the
                // hum-indicator setting and run every 12th frame, not per frame —
                // hum is steady-state, so this keeps the analysis load negligible.
                humFrame++
                if (humFrame % 12 == 0) {
                    if (!settings.humIndicator.value) {
                        _humHz.value = null
                        humStreak = 0; humMissStreak = 0; humCandidate = null
                    } else {
                        val mains = when (settings.mainsFreq.value) {
                            "50" -> intArrayOf(50); "60" -> intArrayOf(60); else -> intArrayOf(50, 60)
                        }
                        val pow = DoubleArray(n / 2 + 1) { k ->
                            re[k].toDouble() * re[k] + im[k].toDouble() * im[k]
                        }
                        val hit = NoiseAnalyzer.detectHumInPower(pow, sr.toDouble() / n, mains)
                        if (hit == null) {
                            // No tone. HOLD a shown alarm (reset only the streak) so it
                            // can't strobe from a single marginal miss; clear only after
                            // 2 consecutive misses. With no alarm shown, reset fully.
                            if (_humHz.value != null) {
                                if (++humMissStreak >= 2) {
                                    _humHz.value = null; humCandidate = null; humStreak = 0
                                }
                            } else { humCandidate = null; humStreak = 0 }
                        } else {
                            if (hit == humCandidate) humStreak++ else { humCandidate = hit; humStreak = 1 }
                            // Checks are about 0.5 s apart, so a tone is shown after roughly 1.5 s
                            // and cleared after two misses, about 1 s.
                            if (humStreak >= 3) _humHz.value = hit   // stable across 3 checks
                            humMissStreak = 0
                        }
                    }
                }

                // alpha: fast or slow smoothing
                val alpha = if (fastAveraging) 0.5f else 0.12f
                // New arrays every frame, because consumers of bandsDb, peaksDb or onBands may
                // still hold the previous one and array equality is by reference.
                val out = FloatArray(BAND_CENTERS.size)
                val peaksOut = FloatArray(BAND_CENTERS.size)
                for (b in BAND_CENTERS.indices) {
                    var sum = 0.0
                    for (k in lo[b]..hi[b]) {
                        // 4/n gives single-sided amplitude: 2/n folds in the negative frequencies,
                        // and another ×2 undoes the Hann window's 0.5 coherent gain.
                        val m = 4.0 * sqrt((re[k] * re[k] + im[k] * im[k]).toDouble()) / n
                        sum += m * m
                    }
                    // Divides out the Hann window's 1.5-bin equivalent noise bandwidth so
                    // broadband power is not overstated.
                    sum /= 1.5
                    // per-band temporal smoothing
                    smoothed[b] += (sum.toFloat() - smoothed[b]) * alpha
                    // The 1e-12 keeps log10 finite when a band is silent; results are floored at
                    // FLOOR_DB.
                    val db = max(FLOOR_DB, 10f * log10(smoothed[b] + 1e-12f))
                    out[b] = db
                    // peak-hold with slow decay (0.7 dB per frame)
                    peakDb[b] = max(db, peakDb[b] - 0.7f)
                    peaksOut[b] = peakDb[b]
                }
                _bandsDb.value = out
                _peaksDb.value = peaksOut
                onBands?.invoke(out)
            }
        } finally {
            AudioIo.stopRecording(record)
        }
    }
}
