package com.eldarix.sonoscope.dsp

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Two ways to turn audio into the 240-point log-spaced curve the rest of the app speaks:
 *  - [welchDb]: for recorded music/noise — Welch-averaged power spectrum, shown directly (dB).
 *  - [transfer]: for out-and-back measurements — transmitted vs captured; the magnitude ratio
 *    is the transfer function with the source's spectrum divided out, so you see the
 *    preamp/speaker change, not the content. Coherence-gated.
 *
 * Both results are normalized to their 500–2000 Hz means so curves line up regardless of
 * absolute level ([welchDb] unless asked to keep it).
 */
object SpectrumEstimator {
    private const val N = 16384                // ~2.7 Hz bins at 44.1k; ~0.37 s frames
    /**
     * Hann frames overlap by 50%.
     */
    private const val HOP = N / 2
    private val EPS = 1e-12

    class Transfer(
        val magsDb: FloatArray,    // 240-pt |T| in dB, gaps interpolated, normalized
        val coherence: FloatArray, // 240-pt averaged coherence 0..1 (survives normalization)
        val validFraction: Float,  // share of 50 Hz–15 kHz bins with coherence > 0.25
    )

    private fun hann(): FloatArray =
        FloatArray(N) { (0.5 - 0.5 * cos(2 * Math.PI * it / (N - 1))).toFloat() }

    /** Welch-averaged PSD of [x], sampled to the 240-point comparison grid, in dB. */
    fun welchDb(
        x: FloatArray,
        fs: Int,
        pinkCompensation: Boolean = false, // adds a +10·log10(f/1k) tilt
        calibrationDb: FloatArray? = null, // per-bin calibration (dB) to subtract
        normalized: Boolean = true,        // false keeps the absolute level
    ): FloatArray {
        val w = hann()
        val re = FloatArray(N)
        val im = FloatArray(N)
        val psd = DoubleArray(N / 2 + 1)
        var frames = 0
        var off = 0
        while (off + N <= x.size) {
            for (i in 0 until N) {
                re[i] = x[off + i] * w[i]
                im[i] = 0f
            }
            Fft.fft(re, im)
            for (k in 0..N / 2) psd[k] += (re[k] * re[k] + im[k] * im[k]).toDouble()
            frames++
            off += HOP
        }
        // The division is integer, so at 44.1 kHz this reads 1 s.
        require(frames > 0) { "Audio too short to analyze (need ≥ ${N / fs + 1} s)" }
        for (k in psd.indices) psd[k] /= frames

        val power = samplePowerLog(psd, fs)
        return FloatArray(ResponseAnalyzer.POINTS) { i ->
            var v = (10.0 * log10(power[i] + EPS)).toFloat()
            // The tilt is 0 dB at 1 kHz, +10 dB at 10 kHz and −10 dB at 100 Hz.
            if (pinkCompensation) v += (10.0 * log10(ResponseAnalyzer.logFreqs[i] / 1000.0)).toFloat()
            if (calibrationDb != null) v -= calibrationDb[i]
            v
        }.also { if (normalized) normalize(it) }
    }

    /**
     * Transfer function between [x] (the transmitted signal) and [y] (the mic capture).
     * Throws [IllegalArgumentException] when fewer than 4 frames carry enough signal.
     */
    fun transfer(
        x: FloatArray,
        y: FloatArray,
        fs: Int,
        calibrationDb: FloatArray? = null,
    ): Transfer {
        // Alignment: if the mic's chain has a delay, y[t + d] holds x[t]'s content.
        // Estimate d by cross-correlation (FFT, over ≤5 s of overlap).
        val d = estimateDelay(x, y, fs)
        val w = hann()
        val reX = FloatArray(N)
        val imX = FloatArray(N)
        val reY = FloatArray(N)
        val imY = FloatArray(N)
        val pxx = DoubleArray(N / 2 + 1)
        val pyy = DoubleArray(N / 2 + 1)
        val reT = DoubleArray(N / 2 + 1)
        val imT = DoubleArray(N / 2 + 1)

        // 1% of the transmitted signal's average frame energy — frames below this are treated
        // as silence and skipped so they don't bias the spectral averages.
        var totalEnergy = 0.0
        for (sample in x) totalEnergy += sample.toDouble() * sample
        // Mean energy of an N-sample window, worked out from the whole-signal average.
        val avgEnergyPerWindow = totalEnergy / x.size * N
        val silenceGate = 0.01 * avgEnergyPerWindow

        var off = 0
        var frames = 0
        // Both the x frame and its delayed y frame must fit inside their arrays.
        while (off + N <= x.size && off + d + N <= y.size) {
            var frameEnergy = 0.0
            for (i in 0 until N) frameEnergy += x[off + i].toDouble() * x[off + i]
            // Only x is tested. A skipped frame still advances off by HOP.
            if (frameEnergy > silenceGate) {
                for (i in 0 until N) {
                    reX[i] = x[off + i] * w[i]; imX[i] = 0f
                    reY[i] = y[off + d + i] * w[i]; imY[i] = 0f
                }
                Fft.fft(reX, imX)
                Fft.fft(reY, imY)
                for (k in 0..N / 2) {
                    pxx[k] += (reX[k] * reX[k] + imX[k] * imX[k]).toDouble()
                    pyy[k] += (reY[k] * reY[k] + imY[k] * imY[k]).toDouble()
                    reT[k] += (reX[k] * reY[k] + imX[k] * imY[k]).toDouble()
                    imT[k] += (reX[k] * imY[k] - imX[k] * reY[k]).toDouble()  // conj(X)·Y
                }
                frames++
            }
            off += HOP
        }
        // At least 4 kept frames, so the coherence comes from a real average and the gate means
        // something.
        if (frames < 4) throw IllegalArgumentException("Not enough usable audio for a transfer function")

        val mag = DoubleArray(N / 2 + 1)
        val coh = DoubleArray(N / 2 + 1)
        for (k in mag.indices) {
            val crossPower = reT[k] * reT[k] + imT[k] * imT[k]  // |Sxy|², avoids sqrt()
            val txPower = pxx[k] + EPS
            // Sxy/Sxx is the H1 estimate of H, so |Sxy|²/Sxx² is |H|². Because this is a power,
            // 10·log10 later gives dB of |H|.
            mag[k] = crossPower / (txPower * txPower)
            // Coherence |Sxy|²/(Sxx·Syy) lies in 0..1. With a single frame it is 1 in every bin,
            // which is why several averaged frames are needed.
            coh[k] = crossPower / ((pxx[k] + EPS) * (pyy[k] + EPS))
        }
        // Calibration happens once, on the sampled curve.
        val magP = samplePowerLog(mag, fs)     // average |H|² over members
        val coherence = sampleAvgLog(coh, fs)  // average coherence over members
        val mags = FloatArray(ResponseAnalyzer.POINTS) { i ->
            var v = (10.0 * log10(magP[i] + EPS)).toFloat()
            if (calibrationDb != null) v -= calibrationDb[i]
            v
        }
        val usable = BooleanArray(ResponseAnalyzer.POINTS) { coherence[it] > 0.25f }
        // Filling happens before normalizing, so gap values are included in the 500–2000 Hz mean.
        fillUnusable(mags, usable)
        var band = 0
        var ok = 0
        for (i in mags.indices) {
            val f = ResponseAnalyzer.logFreqs[i]
            if (f in 50f..15000f) { band++; if (usable[i]) ok++ }
        }
        normalize(mags) // shift-only, so coherence stays valid for plotting weak regions dimmed
        return Transfer(mags, FloatArray(coherence.size) { coherence[it] }, if (band > 0) ok.toFloat() / band else 0f)
    }

    // ---- time alignment -------------------------------------------------------

    /** Lag d where rx ≈ shift(tx, d), over up to 5 s of overlap. Zero-padded FFT, peak in [0, 1 s). */
    private fun estimateDelay(tx: FloatArray, rx: FloatArray, sampleRate: Int): Int {
        val overlap = minOf(tx.size, rx.size, sampleRate * 5)
        // Padding by at least one second of zeros keeps negative lags from wrapping into indices 0
        // until sampleRate. Only non-negative lags land in the searched range.
        val size = Fft.nextPow2(overlap + sampleRate)
        val re1 = FloatArray(size); val im1 = FloatArray(size)
        val re2 = FloatArray(size); val im2 = FloatArray(size)
        for (i in 0 until overlap) { re1[i] = tx[i]; re2[i] = rx[i] }
        Fft.fft(re1, im1); Fft.fft(re2, im2)
        // IFFT(conj(FFT(tx))·FFT(rx)): the cross-correlation peaks at the lag d.
        for (k in 0 until size) {
            // Negating the imaginary part gives conj(FFT(tx)).
            val r1 = re1[k]; val i1 = -im1[k]
            re1[k] = r1 * re2[k] - i1 * im2[k]; im1[k] = r1 * im2[k] + i1 * re2[k]
        }
        Fft.fft(re1, im1, true)
        val maxLag = minOf(sampleRate, size - 1)
        // If the correlation is all zeros, nothing beats 0, so the delay is 0.
        var best = 0; var bestVal = 0f
        for (d in 0 until maxLag) {
            // Using the magnitude lets an inverted-polarity capture still find its peak. The
            // inverse FFT's scaling doesn't matter, because only the position of the peak is used.
            val v = abs(re1[d])
            if (v > bestVal) { bestVal = v; best = d }
        }
        return best
    }

    // ---- sampling onto the 240-point grid --------------------------------------

    private fun samplePowerLog(psd: DoubleArray, sampleRate: Int): DoubleArray =
        sampleLogInternal(psd, sampleRate, average = true)

    /** Average [v] (coherence) into the same log-spaced members. */
    private fun sampleAvgLog(v: DoubleArray, sampleRate: Int): FloatArray {
        val avg = sampleLogInternal(v, sampleRate, average = true)
        return FloatArray(avg.size) { avg[it].toFloat() }
    }

    /** Log-spaced 240-pt sampler over a linear-bin array: member-average in native-density
     *  bands, linear interpolation where the log window is narrower than one source bin. */
    private fun sampleLogInternal(v: DoubleArray, sampleRate: Int, average: Boolean): DoubleArray {
        // This recovers the FFT size from the half-spectrum length: (N/2 + 1 − 1)·2 = N.
        val nfft = ((v.size - 1) * 2).toDouble()
        // This assumes 240 points spanning a factor of 1000, so one step is 1000^(1/239) ≈ 1.0293
        // and half a step ≈ 1.0145. Adjacent windows meet at the geometric midpoints.
        val half = sqrt(1000.0.pow(1.0 / 239)) // half-step ratio of the log grid
        return DoubleArray(ResponseAnalyzer.POINTS) { i ->
            val f = ResponseAnalyzer.logFreqs[i].toDouble()
            val lo = f / half * nfft / sampleRate
            val hi = f * half * nfft / sampleRate
            // With N = 16384 at 44.1 kHz, the bins are 2.69 Hz apart. A 1 kHz window spans about
            // 28.8 Hz, roughly 10.7 bins, and is averaged. Near 100 Hz it spans only about one
            // bin.
            if (hi - lo < 1.0) {   // window narrower than one source bin → interpolate
                val pos = f * nfft / sampleRate
                val base = pos.toInt().coerceIn(0, v.size - 2)
                val frac = pos - base
                v[base] * (1 - frac) + v[base + 1] * frac
            } else {
                val a = max(0, Math.ceil(lo).toInt())
                val b = min(v.size - 1, Math.floor(hi).toInt())
                var sum = 0.0; var count = 0
                for (j in a..b) { sum += v[j]; count++ }
                // A window lying past Nyquist has a > b, so it has no members and gives 0.
                if (count > 0) (if (average) sum / count else sum) else 0.0
            }
        }
    }

    /** Linear-fill unusable bins from surrounding usable neighbors (edges extend flat). */
    private fun fillUnusable(db: FloatArray, usable: BooleanArray) {
        var lastUsable = -1
        var i = 0
        while (i < db.size) {
            if (usable[i]) { lastUsable = i; i++; continue }
            var j = i
            while (j < db.size && !usable[j]) j++
            for (k in i until j) {
                db[k] = when {
                    // A leading gap copies the first usable value, and a trailing gap holds the
                    // last one. If no point is usable, everything becomes 0.
                    lastUsable < 0 && j < db.size -> db[j]
                    lastUsable >= 0 && j < db.size -> {
                        // For example, lastUsable = 10 and j = 14 give k = 12 → t = 0.5.
                        val t = (k - lastUsable).toFloat() / (j - lastUsable)
                        db[lastUsable] * (1 - t) + db[j] * t
                    }
                    lastUsable >= 0 -> db[lastUsable]
                    else -> 0f
                }
            }
            i = j
        }
    }

    /** Subtract the 500–2000 Hz mean so curves align on screen regardless of absolute level. */
    private fun normalize(db: FloatArray) {
        var sum = 0f
        var n = 0
        for (i in db.indices) {
            val f = ResponseAnalyzer.logFreqs[i]
            if (f in 500f..2000f) { sum += db[i]; n++ }
        }
        // With no grid points in 500–2000 Hz, the curve is left unshifted.
        if (n == 0) return
        val mean = sum / n
        for (i in db.indices) db[i] -= mean
    }
}
