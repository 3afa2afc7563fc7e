package com.eldarix.sonoscope

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.media.AudioManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.eldarix.sonoscope.audio.ContinuousPlayer
import com.eldarix.sonoscope.audio.Loopback
import com.eldarix.sonoscope.audio.WavIo
import com.eldarix.sonoscope.data.LiveMeasurement
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.ProjectStore
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SignalGenerator
import com.eldarix.sonoscope.ui.i18n.EnStrings
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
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

/** The Measure tool from the app's start: a self test over the loopback saved under a project, passive mode over pink noise, file mode on a WAV, the level prompt on a clipping loopback, and file mode without a file. */
@RunWith(RobolectricTestRunner::class)
class MeasureFlowTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Full media volume, so the low-volume guard lets a start through.
            val am = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        }
    }).around(rule)

    private val s = EnStrings

    @Test
    fun selfTestOverTheLoopbackEndsInAFlatResult() {
        Loopback.install(delaySamples = 480, gain = 0.5f)

        rule.onNodeWithText(s.modeSelf).performClick()
        rule.onNodeWithText(s.startMeasurement).performScrollTo().performClick()
        rule.waitUntil(120_000) { rule.onAllNodesWithText(s.measureAgain).fetchSemanticsNodes().isNotEmpty() }

        // The loopback is a plain 10 ms delay and gain: that latency, and a flat response over the band.
        val live = LiveMeasurement.current.value!!
        assertEquals(10f, live.linkLatencyMs!!, 0.1f)
        val mags = live.magsDb
        val band = ResponseAnalyzer.logFreqs.indices.filter { ResponseAnalyzer.logFreqs[it] in 100f..10_000f }
        val worst = band.maxOf { abs(mags[it]) }
        assertTrue("worst deviation $worst dB", worst < 1f)

        // Saving it under a new project puts it in the library there.
        rule.onNodeWithText(s.save).performScrollTo().performClick()
        rule.onNodeWithText(s.newProjectName).performTextInput("Desk speaker")
        rule.onNodeWithText(s.createBtn).performClick()
        // The new project is created, listed and selected.
        rule.waitUntil(10_000) {
            rule.onAllNodes(isSelected() and hasAnySibling(hasText("Desk speaker")), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        rule.onAllNodesWithText(s.save).onLast().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("✓ ${s.savedToHistory}").fetchSemanticsNodes().isNotEmpty() }
        val project = ProjectStore(rule.activity).list().single()
        assertEquals("Desk speaker", project.name)
        assertEquals(project.id, MeasurementStore(rule.activity).list().single().projectId)
    }

    @Test
    fun aClippingLoopbackRaisesTheLevelPromptAndMeasuringAnywayContinues() {
        Loopback.install(delaySamples = 480, gain = 2.5f)
        rule.onNodeWithText(s.startMeasurement).performScrollTo().performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText(s.ext.pipeline.levelClippedTitle).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(s.ext.pipeline.measureAnyway).performClick()
        rule.waitUntil(120_000) { rule.onAllNodesWithText(s.measureAgain).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun fileModeWithoutAFileShowsTheError() {
        rule.onNodeWithText(s.modeFile).performClick()
        rule.onNodeWithText(s.analyzeFile).performScrollTo().performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("${s.measurementFailed}: No file selected").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun passiveModeOverPinkNoiseGivesAFlatResult() {
        Loopback.install(gain = 0.5f)
        val player = ContinuousPlayer(rule.activity).apply { type = SignalGenerator.Continuous.Type.PINK; amplitude = 0.5f }
        player.start()
        try {
            rule.onNodeWithText(s.modePassive).performClick()
            rule.onNodeWithText("5 s").performScrollTo().performClick()
            rule.onNodeWithText(s.startRecording).performScrollTo().performClick()
            // Steady noise has no quiet floor: the level check may report a low SNR; measure anyway.
            rule.waitUntil(120_000) {
                rule.onAllNodesWithText(s.ext.pipeline.measureAnyway).fetchSemanticsNodes().isNotEmpty() ||
                    rule.onAllNodesWithText(s.measureAgain).fetchSemanticsNodes().isNotEmpty()
            }
            if (rule.onAllNodesWithText(s.ext.pipeline.measureAnyway).fetchSemanticsNodes().isNotEmpty()) {
                rule.onNodeWithText(s.ext.pipeline.measureAnyway).performClick()
            }
            rule.waitUntil(120_000) { rule.onAllNodesWithText(s.measureAgain).fetchSemanticsNodes().isNotEmpty() }
        } finally { player.stop() }

        // Pink compensation (the default) turns the pink noise into a flat response.
        val live = LiveMeasurement.current.value!!
        assertEquals("passive", live.mode)
        val band = ResponseAnalyzer.logFreqs.indices.filter { ResponseAnalyzer.logFreqs[it] in 100f..10_000f }
        val worst = band.maxOf { abs(live.magsDb[it] - live.magsDb[band[band.size / 2]]) }
        assertTrue("worst deviation $worst dB", worst < 6f)
    }

    @Test
    fun fileModeAnalyzesAChosenWav() {
        val wav = File(rule.activity.cacheDir, "tone.wav")
        wav.outputStream().use { out -> WavIo.writeFloatWav(out, FloatArray(96_000) { 0.5f * sin(2 * PI * 1000 * it / 48_000).toFloat() }, 48_000) }
        rule.onNodeWithText(s.modeFile).performClick()
        // The picker answers with the file, as a document provider would.
        rule.onNodeWithText(s.chooseFile).performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        rule.onNodeWithText("tone.wav").assertExists()
        rule.onNodeWithText(s.analyzeFile).performScrollTo().performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText(s.measureAgain).fetchSemanticsNodes().isNotEmpty() }

        // The 1 kHz tone is the spectrum's peak.
        val live = LiveMeasurement.current.value!!
        assertEquals("file", live.mode)
        val peak = ResponseAnalyzer.logFreqs[live.magsDb.indices.maxBy { live.magsDb[it] }]
        assertEquals(1000f, peak, 100f)
    }
}
