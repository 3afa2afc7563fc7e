/*
 * Checks the measurement DSP on signals with known answers. The cases are a sweep through a
 * two-tap averaging filter, the same with square-law distortion added, pink noise spectra with and
 * without compensation, and mains hum in noise. record builds a simulated capture from the shared
 * 2 s exponential sweep, and analyze receives that same sweep as its reference.
 */
package com.eldarix.sonoscope.dsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10

class ResponseAnalyzerTest {
    private val fs = 48_000
    /**
     * One 2 s exponential sweep at 48 kHz, used both as the played signal and as the reference.
     */
    private val sweep = SignalGenerator.expSweep(fs, 2.0)

    /** The sweep after [delay] samples of silence through y = (x[n] + x[n-1]) / 2 + [a2]·x², plus a 1 s tail. */
    private fun record(delay: Int, a2: Float): FloatArray {
        // Room for the delay, the sweep, and fs samples (1 s) after it.
        val out = FloatArray(delay + sweep.samples.size + fs)
        for (i in sweep.samples.indices) {
            // Averaging each sample with the previous one is the two-tap filter, with x[-1] taken
            // as 0.
            val x = (sweep.samples[i] + (if (i > 0) sweep.samples[i - 1] else 0f)) / 2f
            out[delay + i] = x + a2 * x * x
        }
        return out
    }

    @Test
    fun sweepThroughKnownFilterAndDelayGivesItsResponseAndThd() {
        // 2400 samples is 50 ms of leading silence.
        val r = ResponseAnalyzer.analyze(record(delay = 2_400, a2 = 0f), sweep)
        assertFalse(r.clipped || r.lowSignal)
        // Two-tap average: |H(f)| = |cos(pi f / fs)|, -3 dB at fs/4.
        for (f in floatArrayOf(100f, 1_000f, 6_000f, 12_000f)) {
            val i = ResponseAnalyzer.indexOfFreq(f)
            // The expected value uses the grid frequency at index i, not the requested one. Near 1
            // kHz, cos(π·1000/48000) ≈ 0.998, about -0.02 dB.
            val expected = 20 * log10(abs(cos(PI * ResponseAnalyzer.logFreqs[i] / fs))).toFloat()
            assertEquals("at $f Hz", expected, r.magsDb[i], 0.5f)
        }
        // With no distortion, THD stays below 0.3 % across 100 Hz to 3 kHz.
        for (i in r.thdFreqs.indices) if (r.thdFreqs[i] in 100f..3_000f) assertTrue(r.thdPercent[i] < 0.3f)
        assertEquals(ResponseAnalyzer.POINTS, r.freqs.size)
        // csdSlices must be present and hold 12 entries.
        assertEquals(12, r.csdSlices!!.size)

        // y = x + a·x² at amplitude A puts the 2nd harmonic at a·A/2 of the fundamental: 2.5 % here.
        val d = ResponseAnalyzer.analyze(record(delay = 2_400, a2 = 0.1f), sweep)
        // The first THD point at or above 500 Hz; the 0.5 % tolerance covers where it lands.
        val k = d.thdFreqs.indexOfFirst { it >= 500f }
        assertEquals(2.5f, d.thdPercent[k], 0.5f)
    }

    @Test
    fun pinkNoiseSpectrumIsFlatWithPinkCompensationOnly() {
        val gen = SignalGenerator.Continuous(fs).apply { type = SignalGenerator.Continuous.Type.PINK; amplitude = 0.3f }
        // The first 4800 samples (0.1 s) are discarded, then 8 s are taken.
        val x = FloatArray(fs * 8).also { gen.next(FloatArray(4_800)); gen.next(it) }
        val flat = SpectrumEstimator.welchDb(x, fs, pinkCompensation = true)
        val r = ResponseAnalyzer.fromSpectrum(flat, "music", "pink", x, fs)
        // Compensated pink noise must be flat to within 1.5 dB.
        assertTrue("flatness ${r.flatnessDb}", r.flatnessDb < 1.5f)
        for (f in floatArrayOf(50f, 200f, 5_000f, 15_000f)) assertEquals(0f, flat[ResponseAnalyzer.indexOfFreq(f)], 2f)
        // Without compensation pink noise falls 10 dB per decade.
        val raw = SpectrumEstimator.welchDb(x, fs)
        // 100 Hz to 10 kHz is two decades, so the raw spectrum must fall 20 dB across them.
        assertEquals(20f, raw[ResponseAnalyzer.indexOfFreq(100f)] - raw[ResponseAnalyzer.indexOfFreq(10_000f)], 2f)
    }

    @Test
    fun noiseAnalyzerFindsMainsHumOnlyWhenPresent() {
        val rnd = java.util.Random(1)
        // A fixed seed makes the noise repeatable, and 0.001 is its standard deviation.
        val noise = FloatArray(fs) { (rnd.nextGaussian() * 0.001).toFloat() }
        // A 50 Hz sine at 0.02 has an RMS of 0.0141, about 23 dB above the noise.
        val hum = FloatArray(fs) { noise[it] + 0.02f * kotlin.math.sin(2 * PI * 50 * it / fs).toFloat() }
        val p = NoiseAnalyzer.analyze(hum, fs)!!
        assertTrue(p.humDetected)
        assertEquals(50f, p.humFundamentalHz!!, 0.5f)
        assertEquals(ResponseAnalyzer.POINTS, p.bandDb.size)
        assertFalse(NoiseAnalyzer.analyze(noise, fs)!!.humDetected)
        // A tenth of a second (4800 samples) is too short to analyse, and the analyzer must return
        // null.
        assertEquals(null, NoiseAnalyzer.analyze(FloatArray(fs / 10), fs))
    }
}
