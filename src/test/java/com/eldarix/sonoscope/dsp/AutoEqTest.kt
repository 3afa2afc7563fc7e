package com.eldarix.sonoscope.dsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log2

class AutoEqTest {
    private val f = ResponseAnalyzer.logFreqs

    /** A bump of [db] at [hz], about a third of an octave wide. */
    private fun bump(hz: Float, db: Float) = FloatArray(f.size) { val o = log2(f[it] / hz); db * exp(-o * o / 0.02f) }

    @Test
    fun fitFlattensAKnownPeak() {
        val fit = AutoEq.fit(f, bump(4_000f, 8f), false, null, null, allowSubCorrection = true)
        val main = fit.filters.maxByOrNull { abs(it.gainDb) }!!
        assertEquals(4_000f, main.fcHz, 300f)
        assertEquals(-8f, main.gainDb, 0.5f)
        // Over 60 Hz–12 kHz the corrected curve stays within ±1.6 dB of flat.
        for (i in f.indices) if (f[i] in 60f..12_000f) assertEquals("at ${f[i]}", 0f, fit.correctedDb[i], 1.6f)
        // With only a cut suggested, the preamp stays at 0 dB.
        assertTrue(AutoEq.asEqApo(fit.filters).startsWith("Preamp: 0.0 dB\nFilter 1: ON PK Fc "))
        // Within tolerance nothing is suggested.
        assertTrue(AutoEq.fit(f, bump(4_000f, 1f), false, null, null, true).filters.isEmpty())
    }

    @Test
    fun boostsAreCappedByThdAndKeptAboveTheBassKnee() {
        // A 5 dB dip at 3 kHz where THD is 8 %, and a speaker that rolls off below ~60 Hz.
        val mags = FloatArray(f.size) { bump(3_000f, -5f)[it] + if (f[it] < 60f) -12f * log2(60f / f[it]) else 0f }
        val thdF = floatArrayOf(20f, 1_000f, 2_000f, 20_000f)
        // THD is 1 % up to 1 kHz and 8 % from 2 kHz on, paired with thdF.
        val fit = AutoEq.fit(f, mags, false, thdF, floatArrayOf(1f, 1f, 8f, 8f), allowSubCorrection = true)
        val dip = fit.filters.single { abs(it.fcHz - 3_000f) < 300f }
        // The 5 dB dip gets only a 2 dB boost because of the 8 % THD.
        assertEquals(2f, dip.gainDb, 0.01f)
        assertEquals(AutoEq.Note.BOOST_CAPPED_THD, dip.note)
        val knee = fit.kneeHz!!
        assertEquals(50f, knee, 10f)
        // No boost is placed below the knee.
        assertTrue(fit.filters.none { it.fcHz < knee && it.gainDb > 0f })
        // Without THD data the dip is lifted fully.
        assertEquals(5f, AutoEq.fit(f, mags, false, null, null, true).filters.single { it.fcHz > 1_000f }.gainDb, 0.3f)
    }
}
