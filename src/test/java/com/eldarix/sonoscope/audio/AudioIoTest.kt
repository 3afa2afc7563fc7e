/*
 * Exercises the audio I/O layer end to end under Robolectric, with Loopback acting as the path
 * from speaker to microphone. Each test installs Loopback first, since that sets the delay, gains
 * and tone every later record read sees. It then runs a play-and-record, the latency probe, the
 * stereo test, the continuous player or the live analyzer, and checks the result against those
 * settings. AudioIo's lastInput, activeInput and activeOutput flows are read after each run to
 * confirm which device was used and that the active one is cleared.
 */
package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioIoTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun playAndRecordReturnsThePlayedSignalAtTheLoopbackDelay() {
        // A registered built-in mic gives AudioIo a device to report as lastInput.
        Loopback.addInput(ctx, AudioDeviceInfo.TYPE_BUILTIN_MIC)
        // A delay of 333 samples and half gain make the recording a delayed, halved copy of what
        // is played.
        Loopback.install(delaySamples = 333, gain = 0.5f)
        val played = FloatArray(5000) { sin(it * 0.05f) * 0.8f }
        var progress = 0f
        // The callback keeps the last progress value so the test can check it ends at 1.
        val rec = runBlocking { AudioIo.playAndRecord(ctx, played, 12000) { progress = it } }
        // A 1/8 s room-only lead-in, then the loopback's delay, then the signal at its gain.
        val start = 48000 / 8 + 333
        // With no tone installed, Loopback returns exact zeros, so the 6000-sample lead-in plus
        // 333 delay samples must all be 0.
        assertArrayEquals(FloatArray(start), rec.copyOf(start), 0f)
        // The 5000 played samples follow at gain 0.5, and 1e-6 allows only float rounding.
        assertArrayEquals(FloatArray(5000) { played[it] * 0.5f }, rec.copyOfRange(start, start + 5000), 1e-6f)
        assertEquals(1f, progress)
        assertEquals(MicKind.BUILTIN, AudioIo.lastInput.value?.kind)
        assertNull(AudioIo.activeInput.value)
    }

    @Test
    fun latencyProbeFindsTheLoopbackDelay() {
        // 480 samples is 10 ms at 48 kHz, the delay the probe must find exactly.
        Loopback.install(delaySamples = 480, gain = 0.5f)
        val probe = runBlocking { LatencyProbe.measure(ctx, -12f) }
        assertNotNull(probe)
        assertEquals(480, probe!!.latencySamples)
        assertTrue("snr=${probe.snrDb}", probe.snrDb > 30f)
        assertFalse(probe.clipped)
    }

    @Test
    fun stereoTestReportsBalanceAndInvertedPolarity() {
        // Right at 0.25 against left at 0.5 is 20·log10(2) ≈ 6.02 dB of imbalance, and inverting
        // the right channel makes the polarity mismatch.
        Loopback.install(delaySamples = 240, gain = 0.5f, rightGain = 0.25f, invertRight = true)
        val r = runBlocking { StereoTest.run(ctx, -12f) }
        assertEquals(6.02f, r.balanceDb, 0.5f)
        assertFalse(r.polarityMatched)
        assertTrue("confidence=${r.confidence}", r.confidence > 0.8f)
    }

    @Test
    fun continuousPlayerStartsAndStopsATrack() {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A built-in speaker output lets the player report activeOutput as BUILTIN.
        shadowOf(am).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        Loopback.install(gain = 1f)
        val player = ContinuousPlayer(ctx)
        player.amplitude = 0.5f
        player.start()
        // Loopback sets track only once it receives the first write, so this polls up to 400 × 5
        // ms = 2 s.
        repeat(400) { if (Loopback.track == null) Thread.sleep(5) }
        val heard = runBlocking { AudioIo.recordOnly(ctx, 24000) }
        val track = Loopback.track!!
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        assertEquals(OutputKind.BUILTIN, AudioIo.activeOutput.value?.kind)
        player.stop()
        assertFalse(player.isPlaying)
        // stop must release the track, which leaves it STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
        assertNull(AudioIo.activeOutput.value)
        // The generator's tone reached the mic once its level ramp was over.
        val tail = heard.copyOfRange(12000, 24000)
        // The second half of the recording must have the RMS of a sine at 0.5, which is 0.5/√2 ≈
        // 0.354, within 0.02.
        assertEquals(0.5 / sqrt(2.0), sqrt(tail.sumOf { it.toDouble() * it } / tail.size), 0.02)
    }

    @Test
    fun micAnalyzerShowsAToneInItsBandAndFlagsClipping() {
        // Puts a 1 kHz tone of amplitude amp on the mic with no loopback path. It runs the
        // analyzer until it has delivered 16 band updates, waiting 20 s at most, then stops it.
        fun analyze(amp: Float): MicAnalyzer {
            Loopback.install(gain = 0f, toneHz = 1000.0, toneAmp = amp)
            val analyzer = MicAnalyzer(ctx)
            val frames = CountDownLatch(16)
            analyzer.onBands = { frames.countDown() }
            runBlocking {
                analyzer.start(this)
                assertTrue(frames.await(20, TimeUnit.SECONDS))
                analyzer.stop()
            }
            return analyzer
        }
        val quiet = analyze(0.1f)
        val bands = quiet.bandsDb.value
        // The loudest band must be the one centred at 1 kHz. If no centre equals 1000f, indexOf
        // gives -1 and the test fails.
        assertEquals(MicAnalyzer.BAND_CENTERS.toList().indexOf(1000f), bands.indices.maxByOrNull { bands[it] })
        assertFalse(quiet.clipping.value)
        assertFalse(quiet.micError.value)
        // A tone at amplitude 1 reaches full scale and must set the clipping flag, while 0.1 above
        // must not.
        assertTrue(analyze(1f).clipping.value)
    }
}
