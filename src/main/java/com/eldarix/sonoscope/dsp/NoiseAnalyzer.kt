package com.eldarix.sonoscope.dsp

import kotlin.math.*

/**
 * Analyzes a noise-only (silence) capture:
 *
 *  - The average band spectrum of the noise (also used to compute a per-band signal-to-noise figure
 *    for a recording).
 *  - 50/60 Hz mains-hum detection (narrowband spike above a local noise floor).
 */
object NoiseAnalyzer {

    class Profile(
        /** Average noise level per fractional-octave band, dB (relative; same scale as the response). */
        val bandDb: FloatArray,
        val humDetected: Boolean,
        val humFundamentalHz: Float?
    )

    private const val BAND_FFT = 8192

    /** Analyze a noise-only (silence) capture. */
    fun analyze(
        silence: FloatArray,
        fs: Int,
        candidates: IntArray = intArrayOf(50, 60)
    ): Profile? {
        // Needs at least an eighth of a second of samples; at 48 kHz that is 6000.
        if (silence.size < fs / 8) return null
        val bandDb = bandPowersDb(silence, fs) ?: return null
        val hum = detectHum(silence, fs, candidates)
        return Profile(bandDb, hum != null, hum)
    }

    /**
     * Per-band signal-to-noise ratio (dB) of a recording relative to a noise profile [noise]:
     * SNR = recording band level − noise floor band level, clamped at 0 dB.
     */
    fun bandSnrDb(recording: FloatArray, noise: Profile, fs: Int): FloatArray? {
        val sig = bandPowersDb(recording, fs) ?: return null
        val out = FloatArray(sig.size)
        // noise.bandDb must be at least as long as sig; bands at or below the noise floor read as
        // 0 dB.
        for (k in out.indices) out[k] = (sig[k] - noise.bandDb[k]).coerceAtLeast(0f)
        return out
    }

    // --- internals ---

    /** Welch-style averaged power spectrum (Hann, 50% overlap), sampled to fractional-octave bands, dB. */
    fun bandPowersDb(x: FloatArray, fs: Int): FloatArray? {
        if (x.size < fs / 8) return null
        val n = minOf(x.size, BAND_FFT)            // window length (≤ BAND_FFT)
        val re = FloatArray(BAND_FFT)
        val im = FloatArray(BAND_FFT)
        val accum = DoubleArray(BAND_FFT / 2 + 1)
        var frames = 0
        var start = 0
        // The start == 0 test guarantees one frame. Frames advance by BAND_FFT / 2 (50% overlap),
        // and samples after the last whole window are not analysed.
        while (start == 0 || start + n <= x.size) {
            // Hann window of length n, zero-padded to BAND_FFT.
            for (k in 0 until BAND_FFT) {
                re[k] = if (k < n && start + k < x.size) {
                    (x[start + k] * (0.5 - 0.5 * cos(2.0 * PI * k / (n - 1)))).toFloat()
                } else 0f
                im[k] = 0f
            }
            Fft.fft(re, im)
            for (k in 0..BAND_FFT / 2) accum[k] += (re[k] * re[k] + im[k] * im[k])
            frames++
            start += BAND_FFT / 2
            // A capture shorter than BAND_FFT yields exactly one zero-padded frame; advancing
            // further would read past the end.
            if (n < BAND_FFT) break
        }
        // Average over frames; BAND_FFT/n compensates the zero-padded tail when the signal is
        // shorter than BAND_FFT.
        val scale = BAND_FFT.toDouble() / n
        // Example: 6000 samples give scale 8192 / 6000 ≈ 1.37, about +1.35 dB.
        for (k in accum.indices) accum[k] = accum[k] / frames * scale

        // sample to fractional-octave bands
        val logPow = sampleLog(accum, fs, BAND_FFT)
        val out = FloatArray(ResponseAnalyzer.POINTS)
        // The 1e-20 floor keeps empty bands finite (−200 dB) instead of taking log10(0).
        for (k in out.indices) out[k] = (10.0 * log10(logPow[k] + 1e-20)).toFloat()
        return out
    }

    /** Detects mains hum in up to one second of [x]; returns the detected fundamental or null. */
    fun detectHum(
        x: FloatArray,
        fs: Int,
        candidates: IntArray = intArrayOf(50, 60)
    ): Float? {
        val n = minOf(x.size, fs)         // at most 1 s
        if (n < fs / 8) return null
        // re is filled up to index n − 1, so fftN must be at least n; the remainder stays zero as
        // padding.
        val fftN = Fft.nextPow2(n)
        val re = FloatArray(fftN)
        val im = FloatArray(fftN)
        for (k in 0 until n) re[k] = (x[k] * (0.5 - 0.5 * cos(2.0 * PI * k / (n - 1)))).toFloat()
        Fft.fft(re, im)
        // single-sided power for peak picking
        val half = fftN / 2
        val pow = DoubleArray(half + 1)
        for (k in 0..half) pow[k] = (re[k] * re[k] + im[k] * im[k]).toDouble()
        // Longer captures give finer bins: at fs 48000 with fftN 65536, binHz ≈ 0.73 Hz.
        val binHz = fs.toDouble() / fftN
        return detectHumInPower(pow, binHz, candidates)
    }

    /**
     * Core mains-hum test on a single-sided power spectrum. A candidate mains frequency is declared
     * present when the local spectral peak near its fundamental (or near at least two of its first four
     * harmonics) stands clearly above the surrounding noise floor. `power` covers DC..Nyquist at
     * `binHz` Hz per bin.
     */
    fun detectHumInPower(
        power: DoubleArray,
        binHz: Double,
        candidates: IntArray = intArrayOf(50, 60)
    ): Float? {
        val last = power.size - 1
        val thresholdDb = 10.0          // peak must be at least 10 dB above the local median floor
        var bestScore = 0.0
        var best = 0f
        for (f0 in candidates) {
            var harmonicsHit = 0
            var sumExcess = 0.0
            var fundamentalHit = false
            for (h in 1..4) {
                val fh = f0 * h.toDouble()
                val excess = excessDb(binHz, last, power, fh)
                if (excess >= thresholdDb) {
                    harmonicsHit++
                    sumExcess += excess
                    if (h == 1) fundamentalHit = true
                }
            }
            // Require the fundamental, or at least two harmonics, to call hum present.
            if ((fundamentalHit || harmonicsHit >= 2) && sumExcess > bestScore) {
                bestScore = sumExcess
                best = f0.toFloat()
            }
        }
        // Null when no candidate qualified, including when candidates is empty.
        return if (best > 0f) best else null
    }

    /**
     * How far (dB) the spectral peak within ±3 Hz of [targetHz] stands above the local noise floor,
     * which is the *median* power in a ±25 Hz window excluding the peak search range ±1 bin. The median
     * rejects nearby continuous tones, so a genuine narrow spike stands up while a broadband/noise region
     * does not.
     */
    private fun excessDb(binHz: Double, last: Int, pow: DoubleArray, targetHz: Double): Double {
        // peak within ±3 Hz of the nominal frequency
        val searchHz = 3.0
        // Bin 0 (DC) is never searched because bounds clamp to 1..last. Example at binHz 1: a 50
        // Hz target searches bins 47..53.
        val lo = ((targetHz - searchHz) / binHz).toInt().coerceIn(1, last)
        val hi = ceil((targetHz + searchHz) / binHz).toInt().coerceIn(1, last)
        var peak = 0.0
        for (b in lo..hi) peak = max(peak, pow[b])
        // median power in a ±25 Hz window, excluding the peak search range ±1 bin
        val halfWindowHz = 25.0
        val neighbors = ArrayList<Double>()
        val wlo = ((targetHz - halfWindowHz) / binHz).toInt().coerceIn(1, last)
        val whi = ceil((targetHz + halfWindowHz) / binHz).toInt().coerceIn(1, last)
        for (b in wlo..whi) {
            // Continuing the example: the window 25..75 minus 46..54 leaves 42 neighbouring bins.
            if (b < lo - 1 || b > hi + 1) neighbors.add(pow[b])
        }
        // Too few neighbours, from coarse bins or a target near the spectrum edge, counts as no
        // excess.
        if (neighbors.size < 4) return 0.0
        neighbors.sort()
        // For an even count this takes the upper of the two middle values.
        val median = neighbors[neighbors.size / 2]
        if (median <= 0.0) return 0.0
        // A zero peak gives negative infinity, which never reaches the threshold.
        return 10.0 * log10(peak / median)
    }

    /** Averages [power] (an [nFft]-point spectrum) over each band of [ResponseAnalyzer.logFreqs]. */
    private fun sampleLog(power: DoubleArray, fs: Int, nFft: Int): DoubleArray {
        val out = DoubleArray(ResponseAnalyzer.POINTS)
        // square root of the ratio between neighbouring band centres (240 bands over a factor of 1000)
        val halfStep = sqrt(1000.0.pow(1.0 / 239))
        for (i in 0 until ResponseAnalyzer.POINTS) {
            val f = ResponseAnalyzer.logFreqs[i].toDouble()
            val lo = f / halfStep * nFft / fs
            val hi = f * halfStep * nFft / fs
            // Example: fs 48000, nFft 8192 (5.86 Hz bins). The 100 Hz band spans bins 16.8–17.3
            // and takes bin 17, while the 10 kHz band averages bins 1683..1731.
            if (hi - lo < 1.0) {
                // band narrower than one bin: take the nearest bin
                out[i] = power[(f * nFft / fs).roundToInt().coerceIn(0, power.size - 1)]
            } else {
                val from = ceil(lo).toInt().coerceAtLeast(0)
                // Band edges above Nyquist clip to the last bin. If no bin remains, the band is 0,
                // which becomes −200 dB after the floor.
                val to = minOf(floor(hi).toInt(), power.size - 1)
                var sum = 0.0
                var count = 0
                for (b in from..to) {
                    sum += power[b]
                    count++
                }
                out[i] = if (count > 0) sum / count else 0.0
            }
        }
        return out
    }
}
