package com.eldarix.sonoscope

import android.Manifest
import android.content.Context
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
import com.eldarix.sonoscope.audio.Loopback
import com.eldarix.sonoscope.data.LiveMeasurement
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.ProjectStore
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.ui.i18n.EnStrings
import kotlin.math.abs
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

/** The Measure tool from the app's start: a self test over the loopback saved under a project, the level prompt on a clipping loopback, and file mode without a file. */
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
}
