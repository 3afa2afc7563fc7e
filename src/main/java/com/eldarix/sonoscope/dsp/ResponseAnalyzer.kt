package com.eldarix.sonoscope.dsp

import kotlin.math.*

/** Deconvolution + the displayed metrics. */
object ResponseAnalyzer {
    const val POINTS = 240
    const val F_LO = 20.0
    const val F_HI = 20_000.0

    private const val SPEC_FFT = 32_768  // zero-padded response spectrum: ≤2.93 Hz/bin @ 96 kHz
    private const val HARM_FFT = 4096    // harmonic window FFT
    private const val CSD_FFT = 16_384   // waterfall frame: ≤5.9 Hz/bin @ 96 kHz
    private const val CSD_WIN = 4096     // raw samples per waterfall slice
    private const val CSD_STEP_MS = 2.5f
    private const val CSD_SLICES = 12
    private const val EPS = 1e-9f

    val logFreqs: FloatArray = FloatArray(POINTS) { (F_LO * (F_HI / F_LO).pow(it.toDouble() / (POINTS - 1))).toFloat() }

    fun analyze(
        recorded: FloatArray,
        sweep: SignalGenerator.Sweep,
        calibrationDb: FloatArray? = null,
        denoiseThd: Boolean = false,
        computeGated: Boolean = false,
    ): AnalysisResult {
        val fs = sweep.sampleRate
        var peak = 0f
        for (v in recorded) peak = maxOf(peak, kotlin.math.abs(v))
        val clipping = detectClipping(recorded)
        // 0.01 full scale is -40 dBFS.
        val silent = peak < 0.01f

        // Zero-padding to at least the full linear convolution length keeps the FFT product from
        // wrapping around.
        val nfft = Fft.nextPow2(recorded.size + sweep.inverse.size - 1)
        val invRe = FloatArray(nfft).also { sweep.inverse.copyInto(it) }
        val invIm = FloatArray(nfft)
        Fft.fft(invRe, invIm)

        val irRec = deconvolve(recorded, invRe, invIm)
        val irRef = deconvolve(sweep.samples, invRe, invIm)
        val peakRec = argmaxAbs(irRec)
        val peakRef = argmaxAbs(irRef)

        // Windowed spectra of the measured and reference impulse responses, each anchored at its own peak.
        val (specRe, specIm) = windowedComplex(irRec, peakRec, fs, SPEC_FFT)
        val (refRe, refIm) = windowedComplex(irRef, peakRef, fs, SPEC_FFT)
        val outMag = magsOf(specRe, specIm)
        val refMag = magsOf(refRe, refIm)

        val outSpec = sampleLog(outMag, fs, SPEC_FFT)
        val refSpec = sampleLog(refMag, fs, SPEC_FFT)
        // Dividing by the deconvolved sweep's own response cancels what sweep·inverse leaves
        // non-flat. With EPS on both sides, bins where both are silent give 0 dB instead of a log
        // of zero.
        val magsDb = FloatArray(POINTS) { 20f * log10((outSpec[it] + EPS) / (refSpec[it] + EPS)) }
        // calibrationDb is indexed up to POINTS and must hold at least that many entries.
        if (calibrationDb != null) for (i in 0 until POINTS) magsDb[i] -= calibrationDb[i]
        // Level relative to the 500 Hz–2 kHz average.
        val off = midbandOffset(magsDb)
        // Subtracted after calibration so that the 500 Hz–2 kHz average of the final curve is 0
        // dB.
        for (i in 0 until POINTS) magsDb[i] -= off

        // Waterfall: slices every CSD_STEP_MS after the peak, each divided by the reference's spectrum.
        val sweepRef = sampleLog(csdSpectrum(irRef, peakRef, fs), fs, CSD_FFT)
        val sliceT = FloatArray(CSD_SLICES) { it * CSD_STEP_MS }
        val frames = Array(CSD_SLICES) { k ->
            val lag = (sliceT[k] / 1000f * fs).toInt()
            val sliceSpec = sampleLog(csdSpectrum(irRec, peakRec + lag, fs), fs, CSD_FFT)
            FloatArray(POINTS) { i ->
                var db = 20f * log10((sliceSpec[i] + EPS) / (sweepRef[i] + EPS)) - off
                if (calibrationDb != null) db -= calibrationDb[i]
                db
            }
        }

        // THD from the 2nd and 3rd harmonic impulse responses, relative to the fundamental.
        val h2Spec = harmonicSpectrum(irRec, peakRec, sweep, 2)
        val h3Spec = harmonicSpectrum(irRec, peakRec, sweep, 3)

        // Optional noise estimate: the same harmonic windows applied to the deconvolved part of the
        // recording before the sweep arrives, subtracted in power below.
        val lastConv = peakRec - sweep.inverse.size + 1
        val cut = (lastConv - fs / 100).coerceIn(0, recorded.size)
        // The noise estimate needs at least 1/16 s of lead-in (3000 samples at 48 kHz), otherwise
        // THD is not denoised.
        val leadIn = if (denoiseThd && cut >= fs / 16) {
            deconvolve(recorded.copyOfRange(0, cut), invRe, invIm)
        } else null
        // deconvolve returns nfft samples, the same length as irRec, so the harmonic windows sit
        // at the same indices as in the measured IR.
        val noise2 = leadIn?.let { harmonicSpectrum(it, peakRec, sweep, 2) }
        val noise3 = leadIn?.let { harmonicSpectrum(it, peakRec, sweep, 3) }

        // 60 points from 20 Hz to 20·250 = 5 kHz, so the 3rd harmonic reaches at most 15 kHz.
        val thdLogFreqs = FloatArray(60) { (F_LO * 250.0.pow(it.toDouble() / 59)).toFloat() }
        val thd = FloatArray(60)
        for (i in 0 until 60) {
            val f = thdLogFreqs[i].toDouble()
            val fund = interpBin(outMag, f * SPEC_FFT / fs)
            var harm = 0f
            h2Spec?.let {
                val bin = 2.0 * f * HARM_FFT / fs
                var h = interpBin(it, bin)
                noise2?.let { n ->
                    val hn = interpBin(n, bin)
                    // Subtracting in power and flooring at zero means noise above the harmonic
                    // level gives 0 rather than NaN.
                    h = sqrt(max(0f, h * h - hn * hn))
                }
                harm += h * h
            }
            h3Spec?.let {
                val bin = f * 3.0 * HARM_FFT / fs
                var h = interpBin(it, bin)
                noise3?.let { n ->
                    val hn = interpBin(n, bin)
                    h = sqrt(max(0f, h * h - hn * hn))
                }
                harm += h * h
            }
            // Capped at 100 %. A fundamental at or below EPS yields 0 rather than dividing by it.
            thd[i] = if (fund > EPS) minOf(100f, sqrt(harm) / fund * 100f) else 0f
        }

        val (phaseDeg, groupDelayMs) = phaseCurves(specRe, specIm, refRe, refIm, fs, SPEC_FFT)
        val rt60 = rt60(irRec, peakRec, fs)

        // Optional gated (reflection-reduced) response blended into the ungated one.
        val gate = if (computeGated) gatedResponse(irRec, peakRec, fs, refSpec, calibrationDb, off, magsDb) else null

        val summary = summarize(magsDb)
        // logFreqs is copied so a caller cannot alter the shared grid.
        return AnalysisResult(
            freqs = logFreqs.copyOf(), magsDb = magsDb, thdFreqs = thdLogFreqs, thdPercent = thd,
            flatnessDb = summary.flatnessDb, bassExtensionHz = summary.bassExtensionHz,
            trebleExtensionHz = summary.trebleExtensionHz,
            clipped = clipping, lowSignal = silent, mode = "sweep",
            csdTimesMs = sliceT, csdSlices = frames,
            recording = recorded, sampleRate = fs, calibrated = calibrationDb != null,
            excessPhaseDeg = phaseDeg, groupDelayMs = groupDelayMs,
            rt60Seconds = rt60?.first, rt60Method = rt60?.second,
            irPeakSample = peakRec,
            gatedCurve = gate?.curve, gateMs = gate?.gateMs,
            gateValidHz = gate?.validHz,
        )
    }

    fun fromSpectrum(
        magsDb: FloatArray,
        mode: String,
        sourceLabel: String?,
        recording: FloatArray?,
        sampleRate: Int,
        clipped: Boolean = false,
        lowSignal: Boolean = false,
        calibrated: Boolean = false,
        coherence: FloatArray? = null,
    ): AnalysisResult {
        val summary = summarize(magsDb)
        return AnalysisResult(
            freqs = logFreqs.copyOf(), magsDb = magsDb, thdFreqs = FloatArray(0), thdPercent = FloatArray(0),
            flatnessDb = summary.flatnessDb, bassExtensionHz = summary.bassExtensionHz,
            trebleExtensionHz = summary.trebleExtensionHz,
            clipped = clipped, lowSignal = lowSignal, mode = mode, sourceLabel = sourceLabel,
            recording = recording, sampleRate = sampleRate, calibrated = calibrated,
            coherence = coherence,
        )
    }

    private class GateInfo(val curve: FloatArray, val gateMs: Float, val validHz: Float)

    // The gate closes at the first envelope peak after the direct sound that rises above twice the
    // lowest envelope seen since (a likely reflection), or at 6 ms when none is found within 25 ms.
    // Below the gate's validity the ungated curve is kept; above it the gated one is blended in,
    // level-matched around the crossover.
    private fun gatedResponse(
        ir: FloatArray, peak: Int, fs: Int,
        refSpec: FloatArray, calibrationDb: FloatArray?, off: Float, ungatedDb: FloatArray,
    ): GateInfo? {
        if (peak < 0 || peak >= ir.size) return null
        val halfRaw = (fs * 0.00025).toInt()
        val envHalf = max(1, halfRaw)
        val envAt = { c: Int ->
            var m = 0f
            for (j in maxOf(0, c - envHalf)..minOf(ir.size - 1, c + envHalf)) m = maxOf(m, kotlin.math.abs(ir[j]))
            m
        }
        val peakLevel = envAt(peak)
        if (peakLevel <= 0f) return null
        val minLevel = peakLevel * 0.17783f               // -15 dB
        val reflectThr = peakLevel * 0.31623f             // -10 dB
        var trough = peakLevel
        var reflectionAt = -1
        val scanStart = peak + (fs * 0.001).toInt()      // scan starts 1 ms after the peak
        val scanLimit = minOf(ir.size - 2, peak + (fs * 0.025).toInt())
        var prev = envAt(scanStart - 1)
        var cur = envAt(scanStart)
        for (c in scanStart until scanLimit) {
            val next = envAt(c + 1)
            // A reflection is accepted only at a local envelope maximum that is within -15 dB of
            // the peak, more than twice (+6 dB over) the lowest envelope since the scan began, and
            // after that low point has dipped below -10 dB. Trough is updated after the test, so
            // the current sample never counts as its own trough.
            if (cur >= minLevel && cur >= prev && cur > next && cur > 2f * trough && trough < reflectThr) {
                reflectionAt = c; break
            }
            trough = minOf(trough, cur); prev = cur; cur = next
        }
        /**
         * The gate stops one envelope half-width before the reflection, with a 2 ms floor. At 48
         * kHz, a reflection 480 samples (10 ms) after the peak gives 480 - 12 = 468 samples, which
         * is 9.75 ms and about 103 Hz valid. With no reflection the gate is 288 samples (6 ms) and
         * about 167 Hz valid.
         */
        val gateSamples = if (reflectionAt > 0) max((fs * 0.002).toInt(), reflectionAt - peak - halfRaw) else (fs * 0.006).toInt()
        val gateMs = gateSamples * 1000f / fs
        val validHz = 1000f / gateMs
        // Half-Hann ramp on the front edge, raised-cosine fade over the last half of the gate.
        val guard = max(1, (fs * 0.001).toInt())
        val n = minOf(SPEC_FFT, guard + gateSamples)
        val re = FloatArray(SPEC_FFT); val im = FloatArray(SPEC_FFT)
        val src = peak - guard
        for (i in 0 until n) {
            val j = src + i
            if (j in ir.indices) re[i] = ir[j]
        }
        val fade = maxOf(guard, n - maxOf(1, gateSamples / 2))
        for (i in 0 until guard) re[i] *= (0.5 - 0.5 * cos(PI * i / guard)).toFloat()
        for (i in fade until n) re[i] *= (0.5 + 0.5 * cos(PI * (i - fade) / (n - fade))).toFloat()
        Fft.fft(re, im)
        val gSpec = sampleLog(magsOf(re, im), fs, SPEC_FFT)
        val gated = FloatArray(POINTS) {
            var db = 20f * log10((gSpec[it] + EPS) / (refSpec[it] + EPS)) - off
            if (calibrationDb != null) db -= calibrationDb[it]
            db
        }
        // Level-match over ±1/3 octave around the anchor, then crossfade from anchor/√2 to anchor·√2.
        val anchor = kotlin.math.max(300f, validHz * 1.2f)
        var bias = 0f; var nb = 0
        for (i in 0 until POINTS) {
            val f = logFreqs[i]
            if (f in anchor / 1.26f..anchor * 1.26f) { bias += ungatedDb[i] - gated[i]; nb++ }
        }
        /**
         * With no grid points in the band, no level shift is applied.
         */
        bias = if (nb > 0) bias / nb else 0f
        val xf = kotlin.math.max(anchor / 1.414f, validHz)
        val mixed = FloatArray(POINTS) {
            val f = logFreqs[it]
            // t rises linearly in octaves from 0 at anchor/√2 to 1 at anchor·√2. Below xf the
            // ungated curve is used unchanged, so nothing under validHz is ever taken from the
            // gated curve. With anchor 300 Hz the crossfade runs from about 212 to 424 Hz.
            val t = if (f < xf) 0f else (log2(f / anchor) + 0.5f).coerceIn(0f, 1f)
            (gated[it] + bias) * t + ungatedDb[it] * (1f - t)
        }
        return GateInfo(mixed, gateMs, validHz)
    }

    /**
     * Gaussian smoothing on the log display grid; [octaveFraction] is the kernel's width in octaves.
     * Each estimate divides by the kernel mass that falls inside the array.
     */
    fun smooth(magsDb: FloatArray, octaveFraction: Float): FloatArray {
        if (octaveFraction <= 0f) return magsDb.copyOf()
        val binsPerOct = (POINTS - 1) / log2(F_HI / F_LO)
        // 2.355 ≈ 2√(2 ln 2) converts FWHM to sigma. The grid has about 23.98 bins per octave, so
        // 1/6 octave gives sigma ≈ 1.70 and a 13-tap kernel.
        val sigma = (binsPerOct * octaveFraction / 2.355).toFloat()  // fraction ≈ FWHM
        if (sigma < 0.3f) return magsDb.copyOf()
        val rad = ceil(3f * sigma).toInt()
        val kernel = FloatArray(rad * 2 + 1)
        var sum = 0f
        for (i in kernel.indices) {
            val t = (i - rad) / sigma
            kernel[i] = exp(-0.5 * t * t).toFloat(); sum += kernel[i]
        }
        for (i in kernel.indices) kernel[i] /= sum
        val out = FloatArray(magsDb.size)
        for (i in magsDb.indices) {
            var acc = 0f; var wsum = 0f
            for (k in kernel.indices) {
                val j = i + k - rad
                if (j in magsDb.indices) { acc += magsDb[j] * kernel[k]; wsum += kernel[k] }
            }
            // The centre tap is always inside the array, so wsum > 0. Dividing by it keeps the
            // ends from being pulled toward zero.
            out[i] = acc / wsum
        }
        return out
    }

    /**
     * Clipping check: a peak above 0.98 full scale counts as clipped. Otherwise, when the peak is
     * above 0.7, looks for runs of samples near the peak that are flat: at least [MIN_PLATEAU_RUN]
     * samples long with a tiny median sample-to-sample step.
     */
    fun detectClipping(x: FloatArray): Boolean {
        var peak = 0f
        for (v in x) peak = maxOf(peak, kotlin.math.abs(v))
        if (peak > 0.98f) return true
        if (peak <= 0.7f) return false
        // The 0.7 floor governs for peaks below about 0.741, where 0.9441·peak would fall under
        // it.
        val threshold = maxOf(peak * CLIP_PLATEAU_FRAC, CLIP_PLATEAU_ABS)
        val eps = peak * PLATEAU_EPS_FRAC
        var start = -1
        for (i in x.indices) {
            if (kotlin.math.abs(x[i]) >= threshold) {
                if (start < 0) start = i
            } else {
                if (railed(start, x, eps, i)) return true
                start = -1
            }
        }
        // A run still open at the end of the array is judged too.
        return start >= 0 && railed(start, x, eps, x.size)
    }

    /** True when the run [start, end) is long enough and its median sample-to-sample step is below [eps]. */
    private fun railed(start: Int, x: FloatArray, eps: Float, end: Int): Boolean {
        val len = end - start
        if (start < 0 || len < MIN_PLATEAU_RUN) return false
        val n = len - 1
        val diffs = FloatArray(n) { kotlin.math.abs(x[start + it + 1] - x[start + it]) }
        diffs.sort()
        // n is at least 7. For even n the upper of the two middle steps is used.
        return diffs[n / 2] < eps
    }
    private const val CLIP_PLATEAU_FRAC = 0.9441f  // -0.5 dB below the peak
    private const val CLIP_PLATEAU_ABS = 0.7f      // absolute floor for the run threshold
    private const val PLATEAU_EPS_FRAC = 0.0003f   // median step below this fraction of the peak counts as flat
    private const val MIN_PLATEAU_RUN = 8          // shortest run that is judged

    /**
     * Gaussian smoothing with a per-bin width: the weights (missing ones count as 0) are first
     * smoothed over half an octave, then each bin's width runs from 1/3 octave at weight 0 down to
     * 1/12 octave at weight 1. Each estimate divides by the kernel mass that falls inside the array.
     */
    fun smoothAdaptive(magsDb: FloatArray, weights01: FloatArray): FloatArray {
        val binsPerOct = (POINTS - 1) / log2(F_HI / F_LO)
        val weights = smooth(FloatArray(magsDb.size) { (weights01.getOrElse(it) { 0f }).coerceIn(0f, 1f) }, 0.5f)
        return FloatArray(magsDb.size) { i ->
            val fraction = weights[i].coerceIn(0f, 1f) * -0.25f + 1f / 3f
            val sigma = (fraction * binsPerOct / 2.355).toFloat()
            if (sigma < 0.3f) return@FloatArray magsDb[i]
            val rad = ceil(3f * sigma).toInt()
            val lo = maxOf(0, i - rad); val hi = minOf(magsDb.size - 1, i + rad)
            var acc = 0f; var wsum = 0f
            for (j in lo..hi) {
                val t = (j - i) / sigma
                val w = exp(-0.5 * t * t).toFloat()
                acc += magsDb[j] * w; wsum += w
            }
            acc / wsum
        }
    }

    /** Per-bin weights from per-band SNR: 0 at 10 dB or below, 1 at 35 dB or above. */
    fun snrSmoothingWeights(bandSnrDb: FloatArray): FloatArray =
        FloatArray(bandSnrDb.size) { ((bandSnrDb[it] - 10f) / (35f - 10f)).coerceIn(0f, 1f) }

    /** Per-bin weights from coherence: 0 at 0.30 or below, 1 at 0.95 or above. */
    fun coherenceSmoothingWeights(coherence: FloatArray): FloatArray =
        FloatArray(coherence.size) { ((coherence[it] - 0.30f) / 0.65f).coerceIn(0f, 1f) }

    /** Display-grid bin nearest a frequency. */
    fun indexOfFreq(f: Float): Int {
        // 1 kHz maps to round(239·ln 50 / ln 1000) = 135. A negative f makes the log NaN, and
        // roundToInt then throws.
        val raw = (ln(f / F_LO) / ln(F_HI / F_LO) * (POINTS - 1)).roundToInt()
        return raw.coerceIn(0, POINTS - 1)
    }

    /**
     * Reverberation time from the backward-integrated (Schroeder) energy decay over up to 2 s after
     * the peak: a line fit from -5 dB to -35 dB (T30), or to -25 dB (T20) when the decay doesn't
     * reach -35 dB, extrapolated to 60 dB. Returns (T60 seconds, "T30"/"T20" range label).
     */
    private fun rt60(ir: FloatArray, peak: Int, fs: Int): Pair<Float, String>? {
        val n = min(ir.size, peak + fs * 2) - peak
        // At least 0.25 s after the peak is required.
        if (n < fs / 4) return null
        val energy = DoubleArray(n)
        var e = 0.0
        // Backward accumulation: energy[i] is the IR energy from i to the end of the 2 s window.
        for (i in n - 1 downTo 0) {
            e += ir[peak + i].toDouble() * ir[peak + i]
            energy[i] = e
        }
        if (energy[0] <= 0.0) return null
        // The 1e-12 term floors the curve at -120 dB.
        val edc = DoubleArray(n) { 10.0 * log10(energy[it] / energy[0] + 1e-12) }
        val i5 = crossing(n, edc, -5.0).takeIf { it >= 0 } ?: return null
        val (iEnd, label) = crossing(n, edc, -35.0).let { if (it > i5) it to "T30" else null }
            ?: crossing(n, edc, -25.0).let { if (it > i5) it to "T20" else null } ?: return null
        val cnt = (iEnd - i5 + 1).toDouble()
        var st = 0.0; var sl = 0.0; var sll = 0.0; var stl = 0.0
        for (i in i5..iEnd) {
            val t = i.toDouble() / fs
            st += t; sl += edc[i]; sll += t * t; stl += t * edc[i]
        }
        val den = cnt * sll - st * st
        if (abs(den) < 1e-12) return null
        // Least-squares slope in dB per second. For example, -60 dB/s gives T60 = 1 s.
        val slope = (cnt * stl - st * sl) / den
        if (slope >= -1e-6) return null
        return (-60.0 / slope).toFloat().takeIf { !it.isInfinite() && !it.isNaN() && it in 0.05f..10f }
            ?.let { rt60 -> rt60 to label }
    }

    private fun crossing(n: Int, edc: DoubleArray, db: Double): Int {
        for (i in 0 until n) if (edc[i] <= db) return i
        return -1
    }

    private fun deconvolve(x: FloatArray, invRe: FloatArray, invIm: FloatArray): FloatArray {
        val n = invRe.size
        // Zero-pads x to the FFT length. x longer than invRe would not fit.
        val re = x.copyInto(FloatArray(n))
        val im = FloatArray(n)
        Fft.fft(re, im)
        for (i in 0 until n) {
            val ar = re[i]; val ai = im[i]
            re[i] = ar * invRe[i] - ai * invIm[i]
            im[i] = ar * invIm[i] + ai * invRe[i]
        }
        Fft.fft(re, im, inverse = true)
        // Only the real part is kept, and the imaginary part is dropped.
        return re
    }

    private fun argmaxAbs(x: FloatArray): Int {
        var best = 0; var bestV = 0f
        // Strict > keeps the first maximum. An all-zero input returns 0.
        for (i in x.indices) { val a = kotlin.math.abs(x[i]); if (a > bestV) { bestV = a; best = i } }
        return best
    }

    /** Window a region around [anchor] and FFT it → complex spectrum. */
    private fun windowedComplex(
        ir: FloatArray, anchor: Int, fs: Int, n: Int, preMs: Double = 5.0,
    ): Pair<FloatArray, FloatArray> {
        // The peak lands at index pre. At 48 kHz, 5 ms is 240 samples.
        val pre = max(1, (preMs / 1000.0 * fs).toInt())
        val start = anchor - pre
        val re = FloatArray(n)
        val im = FloatArray(n)
        for (i in 0 until n) {
            val j = start + i
            if (j in ir.indices) re[i] = ir[j]
        }
        for (i in 0 until pre) re[i] *= (0.5 - 0.5 * cos(PI * i / pre)).toFloat()
        // The last quarter of the frame fades to zero so the zero-padded tail starts without a
        // step.
        val postTaper = n / 4
        for (i in 0 until postTaper) re[n - postTaper + i] *= (0.5 + 0.5 * cos(PI * i / postTaper)).toFloat()
        Fft.fft(re, im)
        return re to im
    }

    /** rfft magnitude of [n/2+1] bins. */
    private fun magsOf(re: FloatArray, im: FloatArray): FloatArray =
        FloatArray(re.size / 2 + 1) { sqrt(re[it] * re[it] + im[it] * im[it]) }

    /**
     * Phase and group delay of measurement vs reference spectrum. Phase = arg(meas·conj(ref)),
     * unwrapped along the FFT bins and sampled on the display grid; a linear delay fit over
     * 100 Hz–8 kHz is subtracted and the residual wrapped to ±180°. Group delay is the finite
     * difference of the unwrapped phase, smoothed at 1/6 octave.
     */
    private fun phaseCurves(
        measRe: FloatArray, measIm: FloatArray, refRe: FloatArray, refIm: FloatArray,
        fs: Int, n: Int,
    ): Pair<FloatArray, FloatArray> {
        val half = n / 2
        val unwrapped = DoubleArray(half + 1)
        var prev = 0.0; var turns = 0.0
        for (k in 0..half) {
            val p = atan2(
                measIm[k].toDouble() * refRe[k] - measRe[k].toDouble() * refIm[k],  // Im(Y·conj(X))
                measRe[k].toDouble() * refRe[k] + measIm[k].toDouble() * refIm[k],  // Re(Y·conj(X))
            )
            if (k > 0) {
                var d = p - prev
                // Each jump beyond ±π between adjacent bins is taken as a wrap, and a full turn is
                // added to all later bins.
                while (d > PI) { turns -= 2 * PI; d -= 2 * PI }
                while (d < -PI) { turns += 2 * PI; d += 2 * PI }
            }
            unwrapped[k] = p + turns; prev = p
        }
        // Sample the unwrapped rotation on the display grid, then strip the gross delay.
        val atLog = DoubleArray(POINTS) { i ->
            val pos = logFreqs[i].toDouble() * n / fs
            // lo is clamped to half - 1 so lo + 1 stays a valid bin.
            val lo = pos.toInt().coerceIn(0, half - 1)
            val frac = pos - lo
            unwrapped[lo] * (1 - frac) + unwrapped[lo + 1] * frac
        }
        var sw = 0.0; var sp = 0.0; var sww = 0.0; var swp = 0.0; var nfit = 0
        for (i in 0 until POINTS) {
            val f = logFreqs[i].toDouble()
            if (f in 100.0..8000.0) { sw += f; sp += atLog[i]; sww += f * f; swp += f * atLog[i]; nfit++ }
        }
        val slope = if (nfit > 1 && abs(nfit * sww - sw * sw) > 1e-9)
            (nfit * swp - sw * sp) / (nfit * sww - sw * sw) else 0.0
        val bias = if (nfit > 0) (sp - slope * sw) / nfit else 0.0
        val phaseDeg = FloatArray(POINTS) { i ->
            ((Math.toDegrees(atLog[i] - logFreqs[i] * slope - bias) % 360.0 + 540.0) % 360.0 - 180.0).toFloat()
        }
        val gdRaw = FloatArray(POINTS) { i ->
            val a = max(0, i - 1); val b = min(POINTS - 1, i + 1)
            val dw = 2 * PI * (logFreqs[b] - logFreqs[a])
            // The central difference, one-sided at the ends, of -dφ/dω in seconds, scaled to
            // milliseconds.
            if (dw > 0) (-(atLog[b] - atLog[a]) / dw * 1_000.0).toFloat() else 0f
        }
        return phaseDeg to smooth(gdRaw, 1f / 6f)
    }

    /**
     * Samples a linear magnitude spectrum on the display grid: interpolated where a grid cell spans
     * less than one FFT bin, RMS over the cell's bins otherwise.
     */
    private fun sampleLog(mags: FloatArray, fs: Int, n: Int): FloatArray {
        val out = FloatArray(POINTS)
        // The half-cell factor on the log grid: cell edges are f0/half and f0·half. With SPEC_FFT
        // at 48 kHz (1.465 Hz bins), cells span at least one bin from about 51 Hz up.
        val half = sqrt((F_HI / F_LO).pow(1.0 / (POINTS - 1)))
        val maxBin = mags.size - 1
        for (i in 0 until POINTS) {
            val f0 = logFreqs[i].toDouble()
            val lo = f0 / half * n / fs
            val hi = f0 * half * n / fs
            if (hi - lo < 1.0) {
                out[i] = interpBin(mags, f0 * n / fs)
            } else {
                var sum = 0.0; var cnt = 0
                val b0 = kotlin.math.ceil(lo).toInt().coerceAtLeast(0)
                val b1 = kotlin.math.floor(hi).toInt().coerceAtMost(maxBin)
                for (b in b0..b1) { sum += mags[b].toDouble() * mags[b]; cnt++ }
                // A cell with no whole bin inside it, such as one beyond the last bin, gives 0.
                out[i] = if (cnt > 0) sqrt(sum / cnt).toFloat() else 0f
            }
        }
        return out
    }

    /**
     * Hann-windowed magnitude spectrum of the [order]-th harmonic's impulse response, which the
     * exponential sweep places timeConstant·ln(order) before the main peak. Null when the window
     * is too short, would start before the IR, or would reach into the 5 ms before the main peak.
     */
    private fun harmonicSpectrum(
        irRec: FloatArray, peakRec: Int, sweep: SignalGenerator.Sweep, order: Int,
    ): FloatArray? {
        val fs = sweep.sampleRate
        // timeConstant is in seconds, since it is scaled by fs. For 0.1 s at 48 kHz the 2nd
        // harmonic sits 3327 samples and the 3rd 5273 samples before the main peak.
        val lag = sweep.timeConstant * ln(order.toDouble())
        val hp = peakRec - (lag * fs).roundToInt()
        val half = harmonicHalfWindow(sweep)
        // The window must end more than 5 ms before the main peak, so the linear response never
        // enters it.
        if (half < 16 || hp - half < 0 || hp + half >= peakRec - (fs * 0.005).toInt()) return null
        return hannMags(irRec, hp, half)
    }

    // Half the spacing between the 2nd and 3rd harmonic IRs (timeConstant·ln(3/2)), capped at half the FFT.
    private fun harmonicHalfWindow(sweep: SignalGenerator.Sweep): Int =
        min(HARM_FFT / 2, (sweep.timeConstant * ln(1.5) * sweep.sampleRate).toInt() / 2)

    private fun hannMags(ir: FloatArray, hp: Int, half: Int): FloatArray {
        val re = FloatArray(HARM_FFT)
        val im = FloatArray(HARM_FFT)
        val win = 2 * half
        for (i in 0 until win) {
            val idx = hp - half + i
            // win is at least 32 here, so win - 1 is never zero.
            if (idx in ir.indices) re[i] = ir[idx] * (0.5 - 0.5 * cos(2 * PI * i / (win - 1))).toFloat()
        }
        Fft.fft(re, im)
        return FloatArray(HARM_FFT / 2 + 1) { sqrt(re[it] * re[it] + im[it] * im[it]) }
    }

    /**
     * Waterfall frame: a CSD_WIN-sample slice of the IR starting [preMs] before [lagIdx], with a
     * half-Hann ramp-in and a raised-cosine fade over its second half, zero-padded to CSD_FFT.
     * Returns the rfft magnitudes.
     */
    private fun csdSpectrum(ir: FloatArray, lagIdx: Int, fs: Int, preMs: Double = 0.5): FloatArray {
        val pre = max(1, (preMs / 1000.0 * fs).toInt())
        val start = lagIdx - pre
        val re = FloatArray(CSD_FFT)
        val im = FloatArray(CSD_FFT)
        for (i in 0 until CSD_WIN) if (start + i in ir.indices) re[i] = ir[start + i]
        for (i in 0 until pre) re[i] *= (0.5 - 0.5 * cos(PI * i / pre)).toFloat()
        // The fade covers the second 2048 samples of the 4096-sample slice. The rest of the
        // CSD_FFT frame stays zero.
        for (i in 0 until CSD_WIN / 2) re[CSD_WIN / 2 + i] *= (0.5 + 0.5 * cos(PI * i / (CSD_WIN / 2))).toFloat()
        Fft.fft(re, im)
        return FloatArray(CSD_FFT / 2 + 1) { sqrt(re[it] * re[it] + im[it] * im[it]) }
    }

    /** Linear interpolation of magnitudes at a fractional bin, clamped to the ends. */
    private fun interpBin(mags: FloatArray, raw: Double): Float {
        if (raw <= 0) return mags[0]
        if (raw >= mags.size - 1) return mags[mags.size - 1]
        val i = raw.toInt(); val fr = (raw - i).toFloat()
        return mags[i] * (1 - fr) + mags[i + 1] * fr
    }

    private fun midbandOffset(magsDb: FloatArray): Float {
        var sum = 0f; var n = 0
        for (i in 0 until POINTS) if (logFreqs[i] in 500f..2000f) { sum += magsDb[i]; n++ }
        return if (n == 0) 0f else sum / n
    }

    /**
     * Flatness as ±dB (half the peak-to-peak over 200 Hz–10 kHz); bass/treble extension where the
     * level first drops below -10 dB going outward from 200 Hz and 5 kHz.
     */
    fun summarize(magsDb: FloatArray): ResponseSummary {
        // Judged on 1/6-octave smoothed data.
        val work = smooth(magsDb, 1f / 6f)
        var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
        for (i in 0 until POINTS) {
            val f = logFreqs[i]
            if (f in 200f..10_000f) { lo = minOf(lo, work[i]); hi = maxOf(hi, work[i]) }
        }
        val flatness = (hi - lo) / 2f
        val refDb = -10f
        var bass = logFreqs.first()
        val bi = indexOfFreq(200f)
        for (i in bi downTo 0) if (work[i] < refDb) {
            // Reports the bin just above the first one under -10 dB, which is the last bin still
            // at or above it. The value stays 20 Hz if none drops.
            bass = logFreqs[kotlin.math.min(i + 1, POINTS - 1)]
            break
        }
        var treble = logFreqs.last()
        val ti = indexOfFreq(5_000f)
        for (i in ti until POINTS) if (work[i] < refDb) {
            // The same rule going up from 5 kHz. The value stays 20 kHz if none drops.
            treble = logFreqs[kotlin.math.max(i - 1, 0)]
            break
        }
        return ResponseSummary(flatness, bass, treble)
    }
}
