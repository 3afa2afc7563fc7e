package com.eldarix.sonoscope

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.audio.AudioIo
import com.eldarix.sonoscope.audio.ContinuousPlayer
import com.eldarix.sonoscope.audio.Loopback
import com.eldarix.sonoscope.audio.MicDevices
import com.eldarix.sonoscope.audio.WavIo
import com.eldarix.sonoscope.data.LiveMeasurement
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.ProjectStore
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SignalGenerator
import com.eldarix.sonoscope.stubs.BackendStub
import com.eldarix.sonoscope.ui.displayName
import com.eldarix.sonoscope.ui.i18n.EnStrings
import com.eldarix.sonoscope.ui.screens.MeasureViewModel
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Measure tool from the app's start: a self test over the loopback saved under a project, passive mode over pink noise, file mode on a WAV, the level prompt on a clipping loopback, file mode without a file, music mode for a paid account, and the pinned mic with the low-volume guard. */
@RunWith(RobolectricTestRunner::class)
class MeasureFlowTest {
    /**
     * The rule is not registered on its own. The chain runs before() first, so permission and
     * volume are set before MainActivity launches.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // With RECORD_AUDIO granted, a measurement starts without the permission prompt.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Full media volume, so the low-volume guard lets a start through.
            val am = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        }
    }).around(rule)

    private val s = EnStrings

    @Test
    fun selfTestOverTheLoopbackEndsInAFlatResult() {
        // 480 samples is 10 ms at 48 kHz, and the gain of 0.5 keeps the signal below full scale.
        Loopback.install(delaySamples = 480, gain = 0.5f)

        rule.onNodeWithText(s.modeSelf).performClick()
        rule.onNodeWithText(s.startMeasurement).performScrollTo().performClick()
        measured()

        // The loopback is a plain 10 ms delay and gain: that latency, and a flat response over the band.
        val live = LiveMeasurement.current.value!!
        // The latency must be within 0.1 ms of the 10 ms delay.
        assertEquals(10f, live.linkLatencyMs!!, 0.1f)
        val mags = live.magsDb
        // Only 100 Hz to 10 kHz is checked; the band edges are left out.
        val band = ResponseAnalyzer.logFreqs.indices.filter { ResponseAnalyzer.logFreqs[it] in 100f..10_000f }
        val worst = band.maxOf { abs(mags[it]) }
        assertTrue("worst deviation $worst dB", worst < 1f)

        // Saving it under a new project puts it in the library there.
        rule.onNodeWithText(s.save).performScrollTo().performClick()
        rule.onNodeWithText(s.newProjectName).performTextInput("Desk speaker")
        rule.onNodeWithText(s.createBtn).performClick()
        // The new project is created, listed and selected.
        rule.waitUntil(10_000) {
            // The unmerged tree is used because the selected state sits on a node next to the
            // project's name text, not on the text itself.
            rule.onAllNodes(isSelected() and hasAnySibling(hasText("Desk speaker")), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        // s.save also matches the result screen's button, so the last one is taken.
        rule.onAllNodesWithText(s.save).onLast().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("✓ ${s.savedToHistory}").fetchSemanticsNodes().isNotEmpty() }
        val project = ProjectStore(rule.activity).list().single()
        assertEquals("Desk speaker", project.name)
        assertEquals(project.id, MeasurementStore(rule.activity).list().single().projectId)
    }

    @Test
    fun aClippingLoopbackRaisesTheLevelPromptAndMeasuringAnywayContinues() {
        // A gain of 2.5 pushes the loopback past full scale.
        Loopback.install(delaySamples = 480, gain = 2.5f)
        rule.onNodeWithText(s.startMeasurement).performScrollTo().performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText(s.ext.pipeline.levelClippedTitle).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(s.ext.pipeline.measureAnyway).performClick()
        measured()
    }

    @Test
    fun fileModeWithoutAFileShowsTheError() {
        rule.onNodeWithText(s.modeFile).performClick()
        rule.onNodeWithText(s.analyzeFile).performScrollTo().performClick()
        // This message is a literal, not taken from EnStrings.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("${s.measurementFailed}: No file selected").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun passiveModeOverPinkNoiseGivesAFlatResult() {
        // No delay is given here, only the gain. The continuous player is the only sound source.
        Loopback.install(gain = 0.5f)
        val player = ContinuousPlayer(rule.activity).apply { type = SignalGenerator.Continuous.Type.PINK; amplitude = 0.5f }
        player.start()
        // The player is stopped in finally, so it stops even when a wait times out.
        try {
            rule.onNodeWithText(s.modePassive).performClick()
            rule.onNodeWithText("5 s").performScrollTo().performClick()
            rule.onNodeWithText(s.startRecording).performScrollTo().performClick()
            // Steady noise has no quiet floor: the level check may report a low SNR; measure anyway.
            rule.waitUntil(120_000) {
                rule.onAllNodesWithText(s.ext.pipeline.measureAnyway).fetchSemanticsNodes().isNotEmpty() ||
                    rule.onAllNodesWithText(s.measureAgain).fetchSemanticsNodes().isNotEmpty()
            }
            // The prompt is answered only if it appeared; otherwise the result is already shown.
            if (rule.onAllNodesWithText(s.ext.pipeline.measureAnyway).fetchSemanticsNodes().isNotEmpty()) {
                rule.onNodeWithText(s.ext.pipeline.measureAnyway).performClick()
            }
            measured()
        } finally { player.stop() }

        // Pink compensation (the default) turns the pink noise into a flat response.
        val live = LiveMeasurement.current.value!!
        assertEquals("passive", live.mode)
        val band = ResponseAnalyzer.logFreqs.indices.filter { ResponseAnalyzer.logFreqs[it] in 100f..10_000f }
        // Passive mode has no reference level, so each bin is compared with the band's middle bin,
        // with a looser 6 dB limit.
        val worst = band.maxOf { abs(live.magsDb[it] - live.magsDb[band[band.size / 2]]) }
        assertTrue("worst deviation $worst dB", worst < 6f)
    }

    /** Picks [mode] and chooses [samples] as the WAV file [name]: the picker answers as a document provider would. */
    private fun chooseWav(mode: String, name: String, samples: FloatArray) {
        val wav = File(rule.activity.cacheDir, name)
        // The WAV is written as float samples at 48 kHz.
        wav.outputStream().use { out -> WavIo.writeFloatWav(out, samples, 48_000) }
        rule.onNodeWithText(mode).performClick()
        rule.onNodeWithText(s.chooseFile).performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        // The picker's own intent is answered with a file Uri, as a document provider would return
        // one.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        rule.onNodeWithText(name).assertExists()
    }

    @Test
    fun fileModeAnalyzesAChosenWav() {
        // 96 000 samples is 2 s of a 1 kHz tone at 48 kHz and amplitude 0.5.
        chooseWav(s.modeFile, "tone.wav", FloatArray(96_000) { 0.5f * sin(2 * PI * 1000 * it / 48_000).toFloat() })
        rule.onNodeWithText(s.analyzeFile).performScrollTo().performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText(s.measureAgain).fetchSemanticsNodes().isNotEmpty() }

        // The 1 kHz tone is the spectrum's peak.
        val live = LiveMeasurement.current.value!!
        assertEquals("file", live.mode)
        val peak = ResponseAnalyzer.logFreqs[live.magsDb.indices.maxBy { live.magsDb[it] }]
        // The 100 Hz tolerance allows for the spacing of the log frequency grid around 1 kHz.
        assertEquals(1000f, peak, 100f)
    }

    /**
     * This waits up to 120 s for the result screen.
     */
    private fun measured() = rule.waitUntil(120_000) { rule.onAllNodesWithText(s.measureAgain).fetchSemanticsNodes().isNotEmpty() }

    private fun openAccount() {
        rule.onNodeWithText(s.tabMe).performClick()
        rule.onNodeWithText(s.accountTitle).performClick()
    }

    @Test
    fun musicModeMeasuresForAPaidAccountAndLocksAgainAfterLogout() {
        // This test alone talks to a backend, so it starts one here and stops it in finally.
        val backend = BackendStub.start()
        try {
            val settings = SettingsStore.get(rule.activity).apply { setBackendUrl(backend.baseUrl) }
            val email = "music@example.com"
            runBlocking { BackendClient.register(backend.baseUrl, email, "secret1", BackendClient.sendCode(backend.baseUrl, email)!!) }
            // The plan is granted before logging in, so the login response already carries the
            // paid plan.
            backend.grantPlan(email, "vip")
            openAccount()
            rule.onNodeWithText(s.email).performTextReplacement(email)
            rule.onNodeWithText(s.password).performTextReplacement("secret1")
            rule.onAllNodesWithText(s.logIn).onLast().performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("${s.vipSignedInAs}: $email").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(settings.featuresUnlocked.value)

            // White noise from a WAV is the music; the loopback is a 10 ms delay and gain.
            Loopback.install(delaySamples = 480, gain = 0.5f)
            rule.onNodeWithText(s.tabMeasure).performClick()
            val noise = Random(7)
            // 144 000 samples is 3 s. The seeded values lie in [-0.5, 0.5), so every run gets the
            // same noise.
            chooseWav(s.ext.modeMusic, "noise.wav", FloatArray(144_000) { noise.nextFloat() - 0.5f })
            rule.onNodeWithText(s.startMeasurement).performScrollTo().performClick()
            measured()
            val live = LiveMeasurement.current.value!!
            assertEquals("music", live.mode)
            assertEquals(10f, live.linkLatencyMs!!, 0.1f)
            val band = ResponseAnalyzer.logFreqs.indices.filter { ResponseAnalyzer.logFreqs[it] in 100f..10_000f }
            val worst = band.maxOf { abs(live.magsDb[it]) }
            assertTrue("worst deviation $worst dB", worst < 1f)

            // Logged out, Music falls back to Self test and asks for the upgrade again.
            openAccount()
            rule.onNodeWithText(s.logOut).performScrollTo().performClick()
            rule.onNodeWithText(s.tabMeasure).performClick()
            // This goes back to the mode picker, where the current mode can be read.
            rule.onNodeWithText(s.adjustSettings).performScrollTo().performClick()
            assertEquals(MeasureViewModel.Mode.SELF, ViewModelProvider(rule.activity)[MeasureViewModel::class.java].mode.value)
            rule.onNodeWithText(s.ext.modeMusic).performScrollTo().performClick()
            rule.onNodeWithText(s.ext.upgradeTitle).assertExists()
        } finally { backend.stop() }
    }

    @Test
    fun thePinnedMicRecordsAndTheLowVolumeGuardRaisesTheVolume() {
        Loopback.addInput(rule.activity, AudioDeviceInfo.TYPE_USB_DEVICE, id = 7)
        val builtIn = Loopback.addInput(rule.activity, AudioDeviceInfo.TYPE_BUILTIN_MIC, id = 8)
        Loopback.install(delaySamples = 480, gain = 0.5f)
        val mic = s.ext.mic
        // The USB mic is the automatic pick; the user pins the built-in one.
        val pinned = MicDevices.list(rule.activity).single { it.id == builtIn.id }
        // The first change button belongs to the mic row.
        rule.onAllNodesWithText(mic.change)[0].performScrollTo().performClick()
        rule.onNode(hasText(pinned.displayName(s)) and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText(mic.pinnedBadge, substring = true).fetchSemanticsNodes().isNotEmpty() }

        val am = rule.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A fifth of the maximum volume is low enough to trip the guard.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max / 5, 0)
        rule.onNodeWithText(s.startMeasurement).performScrollTo().performClick()
        rule.onNodeWithText(s.ext.volumeLowTitle).assertExists()
        rule.onNodeWithText(s.cancel).performClick()
        // Cancelling the guard must not start playback.
        assertEquals(null, Loopback.track) // nothing played
        rule.onNodeWithText(s.startMeasurement).performScrollTo().performClick()
        rule.onNodeWithText(s.ext.setVolumeAndStart).performClick()
        // The guard sets the volume to 70% of the maximum, rounded: a maximum of 15 gives 10.5,
        // which rounds to 11.
        assertEquals((max * 0.7f).roundToInt(), am.getStreamVolume(AudioManager.STREAM_MUSIC))
        measured()

        // Recorded through the pinned mic, and the result names it.
        assertEquals(pinned.key, AudioIo.lastInput.value?.key)
        rule.onNodeWithText(mic.capturedWithFmt.format(mic.kindBuiltIn), substring = true).assertExists()
    }
}
