package com.eldarix.sonoscope.dsp

import kotlin.jvm.Volatile
import kotlin.math.*
import kotlin.random.Random

/**
 * Generation of:
 *  - Exponential (logarithmic) sine sweep + its amplitude-compensated inverse filter (Farina).
 *  - Continuous tone/noise synthesis (sine, pink, white, logarithmic sweep) for the live generator.
 */
object SignalGenerator {

    /**
     * Farina exponential sine sweep from [f1] to [f2], [durationSec] long.
     *  - [samples]: the sweep signal to play (raised-cosine fades applied to avoid clicks).
     *  - [inverse]: compensated inverse-filter kernel.
     *    It is the time-reversed sweep with a 6 dB/octave amplitude ramp so that
     *    convolving recorded-sweep × inverse yields the direct sound + harmonic-distortion images + noise.
     */
    fun expSweep(
        sampleRate: Int,
        durationSec: Double,
        f1: Double = 20.0,
        f2: Double = 20_000.0,
        amplitude: Float = 0.5f
    ): Sweep {
        val n = (durationSec * sampleRate).toInt()
        // The instantaneous frequency f1·exp(t/L) reaches f2 at t = durationSec. Example: 10 s
        // over 20–20000 Hz gives L = 10 / ln 1000 ≈ 1.448 s.
        val L = durationSec / ln(f2 / f1)
        val k = 2.0 * PI * f1 * L
        // sweep(i) = sin(K * (exp(t/L) - 1)), f(t) = f1*exp(t/L)
        val sweep = FloatArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            val phase = k * (exp(t / L) - 1.0)
            sweep[i] = (amplitude * sin(phase)).toFloat()
        }
        // Fades are applied first, so the inverse is built from the faded sweep.
        applyFades(sweep, sampleRate, fadeInMs = 50, fadeOutMs = 10)

        // Inverse filter: m(i) = sweep(N-1-i) * exp(-t/L)  (6 dB/oct reversed ramp), no rescaling.
        val inverse = FloatArray(n)
        for (i in 0 until n) {
            val src = sweep[n - 1 - i]
            val t = i.toDouble() / sampleRate
            // The ramp falls to exp(−durationSec/L) = f1/f2. For 20–20000 Hz that is 1/1000, or
            // −60 dB across 10 octaves.
            inverse[i] = (src * exp(-t / L)).toFloat()
        }
        return Sweep(sweep, inverse, sampleRate, f1, f2, L)
    }

    private fun applyFades(x: FloatArray, sampleRate: Int, fadeInMs: Int, fadeOutMs: Int) {
        // Each fade is capped at half the signal so fade-in and fade-out never overlap, and a zero
        // length skips its loop. At 48 kHz: 2400 samples in, 480 out.
        val fi = (fadeInMs * sampleRate / 1000).coerceAtMost(x.size / 2)
        for (i in 0 until fi) x[i] *= 0.5f * (1f - cos(PI * i / fi)).toFloat()
        val fo = (fadeOutMs * sampleRate / 1000).coerceAtMost(x.size / 2)
        // i = 0 scales the last sample by 0, just as the fade-in zeroes the first.
        for (i in 0 until fo) x[x.size - 1 - i] *= 0.5f * (1f - cos(PI * i / fo)).toFloat()
    }

    class Sweep(
        val samples: FloatArray,
        val inverse: FloatArray,
        val sampleRate: Int,
        val f1: Double,
        val f2: Double,
        val timeConstant: Double
    )

    /**
     * Streaming tone/noise source for the live generator. Call [next] to fill mono PCM.
     * Pink noise uses a bank of one-pole filters; the sweep runs logarithmically and loops.
     */
    class Continuous(private val sampleRate: Int) {
        enum class Type { SINE, PINK, WHITE, SWEEP }

        /** Settings; may be changed from another thread while [next] runs. */
        @Volatile var type: Type = Type.SINE
        @Volatile var frequencyHz: Double = 1_000.0
        @Volatile var amplitude: Float = 0.25f   // linear gain; ramped to avoid clicks
        @Volatile var sweepF1: Double = 20.0
        @Volatile var sweepF2: Double = 20_000.0
        @Volatile var sweepSeconds: Double = 5.0

        private var phase = 0.0
        private var curFreq = 1_000.0
        private var curAmp = 0f
        private var sweepPos = 0
        private val rnd = Random(System.nanoTime())
        // pink filter state
        private var b0 = 0.0; private var b1 = 0.0; private var b2 = 0.0
        private var b3 = 0.0; private var b4 = 0.0; private var b5 = 0.0; private var b6 = 0.0

        /** Fill [out] with the next mono block of [out.size] samples (frames). */
        fun next(out: FloatArray) {
            val n = out.size
            // Settings are read once per block. The linear ramp lands on targetAmp at the block's
            // last sample.
            val targetAmp = amplitude
            val ampStep = (targetAmp - curAmp) / n
            // SINE and SWEEP share phase, so switching between them keeps the phase continuous
            // across the block edge.
            when (type) {
                Type.SINE -> {
                    // glide geometrically toward the target frequency across the block
                    val target = frequencyHz
                    // curFreq and frequencyHz must both be positive. Example: 1000 → 2000 Hz over
                    // 480 samples multiplies by 2^(1/480) each sample.
                    val stepRatio = (target / curFreq).pow(1.0 / n)   // per-sample geometric step
                    for (i in 0 until n) {
                        curFreq *= stepRatio
                        phase += 2.0 * PI * curFreq / sampleRate
                        // A single subtraction suffices only while the per-sample step stays under
                        // 2π, i.e. the frequency is below sampleRate.
                        if (phase > 2.0 * PI) phase -= 2.0 * PI
                        curAmp += ampStep
                        out[i] = (curAmp * sin(phase)).toFloat()
                    }
                    // Removes rounding drift from the repeated multiplication. curFreq changes
                    // only in SINE, so returning to SINE glides from the last sine frequency.
                    curFreq = target
                }
                Type.WHITE -> {
                    for (i in 0 until n) {
                        curAmp += ampStep
                        out[i] = curAmp * (rnd.nextFloat() * 2f - 1f)
                    }
                }
                Type.PINK -> {
                    for (i in 0 until n) {
                        val white = rnd.nextDouble() * 2.0 - 1.0
                        b0 = 0.99886 * b0 + white * 0.0555179
                        b1 = 0.99332 * b1 + white * 0.0750759
                        b2 = 0.96900 * b2 + white * 0.1538520
                        b3 = 0.86650 * b3 + white * 0.3104856
                        b4 = 0.55000 * b4 + white * 0.5329522
                        b5 = -0.7616 * b5 - white * 0.0168980
                        val pink = (b0 + b1 + b2 + b3 + b4 + b5 + b6 + white * 0.5362) * 0.11
                        // b6 is updated after the sum, so it contributes the previous sample's
                        // white value.
                        b6 = white * 0.115926
                        curAmp += ampStep
                        out[i] = (curAmp * pink).toFloat()
                    }
                }
                Type.SWEEP -> {
                    // Kept at least 1 so the division by totalSamples stays defined when
                    // sweepSeconds is zero.
                    val totalSamples = (sweepSeconds * sampleRate).toInt().coerceAtLeast(1)
                    val ratio = sweepF2 / sweepF1
                    // ~5 ms raised-cosine fade (at most a quarter of the sweep) at each loop edge,
                    // so the waveform doesn't jump when the sweep restarts.
                    val fade = minOf(totalSamples / 4, sampleRate * 5 / 1000).coerceAtLeast(1)
                    for (i in 0 until n) {
                        // sweepPos persists across blocks, so the sweep resumes where the previous
                        // block stopped.
                        val p = sweepPos.toDouble() / totalSamples
                        val freq = sweepF1 * ratio.pow(p)
                        phase += 2.0 * PI * freq / sampleRate
                        if (phase > 2.0 * PI) phase -= 2.0 * PI
                        curAmp += ampStep
                        val env = when {
                            sweepPos < fade -> 0.5 * (1.0 - cos(PI * sweepPos / fade))
                            sweepPos < totalSamples - fade -> 1.0
                            else -> 0.5 * (1.0 - cos(PI * (totalSamples - sweepPos) / fade))
                        }
                        out[i] = (curAmp * env * sin(phase)).toFloat()
                        sweepPos++
                        if (sweepPos >= totalSamples) { sweepPos = 0 }
                    }
                }
            }
            // Drops accumulated float error from the per-sample ramp.
            curAmp = targetAmp
        }
    }
}
