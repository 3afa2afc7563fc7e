package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.audio.Loopback
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplViewModelTest {

    /** Waits until the meter's reading settles near [db] (the analyzer smooths over frames). */
    private fun SplViewModel.awaitLevel(db: Float) {
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s, then asserts within the same 0.3 dB tolerance.
        while (abs(current.value - db) > 0.3f && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(db, current.value, 0.3f)
    }

    @Test
    fun weightedLevelPlusOffsetWithLeqMaxAndReset() {
        // A steady 100 Hz tone with a 0.1 peak (−20 dB) on the microphone.
        Loopback.install(gain = 0f, toneHz = 100.0, toneAmp = 0.1f)
        val model = SplViewModel(RuntimeEnvironment.getApplication())
        model.setOffset(100f)
        model.setWeighting(SplViewModel.Weighting.Z)
        model.startMic()
        try {
            // −20 dB tone plus the 100 dB offset: 80.
            model.awaitLevel(80f)
            // A-weighting is −19.1 dB at 100 Hz; the max keeps the unweighted reading.
            model.setWeighting(SplViewModel.Weighting.A)
            model.awaitLevel(60.9f)
            assertEquals(80f, model.maxSpl.value, 0.3f)

            model.reset()
            val until = System.currentTimeMillis() + 10_000
            // reset clears the max to NO_MAX until the next frame arrives, so wait for that frame.
            while (model.maxSpl.value == SplViewModel.NO_MAX && System.currentTimeMillis() < until) Thread.sleep(20)
            // After reset only A-weighted frames are counted, so both Leq and max read 60.9.
            assertEquals(60.9f, model.leq.value, 0.3f)
            assertEquals(60.9f, model.maxSpl.value, 0.3f)
        } finally {
            model.stopMic()
        }
    }
}
