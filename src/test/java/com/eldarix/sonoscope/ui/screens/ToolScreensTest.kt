/*
 * Runs each tool screen from the real activity with Loopback installed, which sets how the app's
 * playback reaches its recording side: per-channel gain, delay, an inverted right channel, an
 * injected tone and real-time pacing. Assertions read the screens' own view models, fetched with
 * ViewModelProvider on the activity so they are the instances the screens use, as well as
 * CalibrationStore and MeasurementStore. Microphone permission is granted before every test, and
 * tools are opened through the tool picker.
 */
package com.eldarix.sonoscope.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.eldarix.sonoscope.MainActivity
import com.eldarix.sonoscope.audio.AudioIo
import com.eldarix.sonoscope.audio.Loopback
import com.eldarix.sonoscope.audio.MicAnalyzer
import com.eldarix.sonoscope.audio.MicDevices
import com.eldarix.sonoscope.data.CalibrationStore
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.ui.displayName
import com.eldarix.sonoscope.ui.i18n.EnStrings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper

/** The RTA, generator, stereo, calibration and MMM tools, driven from MainActivity over the audio loopback. */
@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = EnStrings

    @Before
    fun grantMic() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun openTool(title: String) {
        rule.onNodeWithText(s.toolPickerLabel).performClick()
        rule.onNodeWithText(title).performClick()
        rule.waitForIdle()
    }

    /** Clicks [text] on the scrolling screen, scrolled into view first. */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * A substring-aware wait, 20 s by default, that never throws on zero or many matches.
     */
    private fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns false while no track exists, since a null track gives a null play state.
     */
    private fun playing() = Loopback.track?.playState == AudioTrack.PLAYSTATE_PLAYING

    @Test
    fun theGuideOpensTheCurrentToolsHelp() {
        openTool(s.rtaTitle)
        rule.onNodeWithText(s.guideTitle).performClick()
        // The title joins the tool name and the guide title with two spaces around a middle dot,
        // matched exactly.
        rule.onNodeWithText("${s.rtaTitle}  ·  ${s.guideTitle}").assertExists()
        rule.onNodeWithText(s.helpRta).assertExists()
    }

    @Test
    fun rtaShowsTheToneBandAndItsNoiseSourcePlaysAndStops() {
        // Gain 0 silences the played noise, so the microphone side hears only the 1 kHz tone at
        // amplitude 0.5.
        Loopback.install(gain = 0f, toneHz = 1000.0, toneAmp = 0.5f, realTime = true)
        openTool(s.rtaTitle)
        val model = ViewModelProvider(rule.activity)[RtaViewModel::class.java]
        // indexOf gives -1 if 1000 is not an exact band centre, and the wait below would then fail
        // on b[-1].
        val band1k = MicAnalyzer.BAND_CENTERS.asList().indexOf(1000f)
        rule.waitUntil(10_000) {
            val b = model.analyzer.bandsDb.value
            b[band1k] > -40f && b.indices.maxBy { b[it] } == band1k
        }
        click(s.pinkNoise)
        rule.waitUntil(5_000) { playing() }
        click(s.off)
        rule.waitUntil(5_000) { !playing() }
    }

    @Test
    fun generatorPlaysTheChosenFrequencyAndStops() {
        Loopback.install(gain = 1f)
        openTool(s.genTitle)
        click("440")
        click(s.play)
        rule.waitUntil(5_000) { playing() }
        // Records 24 000 samples and keeps the second half, leaving out the first 12 000. At the
        // 48 000 Hz rate the divisor assumes, 12 000 samples last 0.25 s; a 440 Hz sine crosses
        // zero twice per cycle, so 220 crossings give 220 / 2 / 0.25 = 440 Hz, which must fall
        // within 10 Hz.
        val heard = runBlocking { AudioIo.recordOnly(rule.activity, 24_000) }.copyOfRange(12_000, 24_000)
        var crossings = 0
        for (i in 1 until heard.size) if ((heard[i - 1] < 0f) != (heard[i] < 0f)) crossings++
        assertEquals(440f, crossings / 2f / (heard.size / 48_000f), 10f)
        click(s.stop)
        rule.waitUntil(5_000) { !playing() }
        rule.onNodeWithText(s.play).assertExists()
    }

    @Test
    fun stereoTestReportsTheLoopbackBalanceAndPolarity() {
        // The right channel gets half the left gain, 20·log10(0.5 / 0.25) ≈ 6.02 dB lower, and is
        // inverted, which the result line and the polarity label must report.
        Loopback.install(delaySamples = 240, gain = 0.5f, rightGain = 0.25f, invertRight = true)
        openTool(s.toolStereoTitle)
        click(s.runTest)
        waitForText(s.balanceLeftLouder, substring = true, timeoutMs = 60_000)
        // Reads the node's text property, and the regex then takes the first number that comes
        // before " dB".
        val line = rule.onNodeWithText(s.balanceLeftLouder, substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        assertEquals(6.0f, Regex("([0-9.]+) dB").find(line)!!.groupValues[1].toFloat(), 0.5f)
        rule.onNodeWithText(s.polarityInverted).assertExists()
        rule.onNodeWithText(s.testAgain).assertExists()
    }

    /** Picks [text] as the file the system picker returns to the calibration import. */
    private fun importCalibration(text: String) {
        // The hash of the content gives each file a distinct URI, each backed by a supplier that
        // reopens the text on every read.
        val uri = Uri.parse("content://test.docs/cal${text.hashCode()}")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { text.byteInputStream() }
        // Matches the import button under either of its two labels.
        rule.onNode(hasText(s.calImport).or(hasText(s.ext.calLib.importAnother))).performScrollTo().performClick()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // The launch is checked to be an open-document request and answered with uri, so the app
        // reads the text through the registered supplier.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun calibrationImportBindRenameDelete() {
        // One USB input gives the bind dialog exactly one mic; single() below fails otherwise.
        Loopback.addInput(rule.activity, AudioDeviceInfo.TYPE_USB_DEVICE)
        val lib = s.ext.calLib
        openTool(s.toolCalTitle)
        // A sensitivity line, a comment line and three data rows, which the screen reports as 3
        // points.
        importCalibration("\"Sens Factor =-1.5dB\"\n* REW calibration\n20 -3.0\n1000 0.0\n20000 2.5\n")
        waitForText("3 ${s.calPoints}", substring = true)
        rule.onNodeWithText("calibration").assertExists()

        // Bound to the mic in use, it becomes the active calibration.
        click(lib.bind)
        val micName = MicDevices.list(rule.activity).single().displayName(s)
        // Restricting the match to nodes inside a dialog keeps the mic's name elsewhere on screen
        // from matching.
        rule.onNode(hasText(micName) and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        waitForText(lib.activeBadge)
        rule.onNodeWithText(lib.noneActive).assertDoesNotExist()

        click(lib.rename)
        // The rename field must be the only text field shown.
        rule.onNode(hasSetTextAction()).performTextReplacement("UMIK-1")
        rule.onNodeWithText(s.save).performClick()
        waitForText("UMIK-1")

        rule.onNode(hasContentDescription(lib.deleteTitle)).performScrollTo().performClick()
        rule.onNodeWithText(s.delete).performClick()
        // After deletion the screen falls back to its nothing-loaded text, and the new name is
        // gone.
        waitForText(s.calNoneLoaded)
        rule.onNodeWithText("UMIK-1").assertDoesNotExist()
    }

    @Test
    fun calibrationImportOfAMalformedFileShowsTheParseError() {
        openTool(s.toolCalTitle)
        importCalibration("this is not\na calibration file\n")
        waitForText(s.calParseError)
        rule.onNodeWithText(s.calNoneLoaded).assertExists()
    }

    @Test
    fun mmmAveragesPinkNoiseAndSavesTheResult() {
        Loopback.install(gain = 0.5f, realTime = true)
        openTool(s.ext.mmmTitle)
        click(s.ext.mmmStart)
        rule.waitUntil(5_000) { playing() }
        val model = ViewModelProvider(rule.activity)[MmmViewModel::class.java]
        // Waits for a first average before finishing.
        rule.waitUntil(10_000) { model.averageDb.value != null }
        click(s.ext.mmmFinish)
        waitForText(s.ext.mmmResultCaption)
        // Finishing must also stop playback.
        assertFalse(playing())
        val curve = model.resultCurve()
        assertNotNull(curve)
        click(s.save)
        waitForText("✓ ${s.savedToHistory}")
        // single() requires exactly one saved measurement, stored under the tool's default name.
        val saved = MeasurementStore(rule.activity).list().single()
        assertEquals(s.ext.mmmDefaultName, saved.name)
    }

    @Test
    fun referenceCalibrationSavesACalibrationBoundToTheTarget() {
        val ctx = rule.activity
        shadowOf(ctx.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()))
        // Two inputs, one USB and one built-in; the partition below expects exactly one external
        // mic and one other, or single() fails.
        Loopback.addInput(ctx, AudioDeviceInfo.TYPE_USB_DEVICE, id = 7)
        Loopback.addInput(ctx, AudioDeviceInfo.TYPE_BUILTIN_MIC, id = 8)
        val (ref, target) = MicDevices.list(ctx).partition { it.isExternal }.let { it.first.single() to it.second.single() }
        val store = CalibrationStore(ctx)
        // Binding a calibration with sensitivity -11.2 dB to the external mic makes it the
        // calibrated input that the screen is expected to choose as the reference.
        store.importBound("UMIK", "\"Sens Factor =-11.2dB\"\n20 1.0\n1000 0.0\n20000 -1.0\n", ref.key, "UMIK")
        openTool(s.toolCalTitle)
        click(s.ext.refCal.entry)
        val vm = ViewModelProvider(ctx)[RefCalViewModel::class.java]
        // The defaults follow the calibrated-input lookup, which runs off the main thread.
        waitForText(s.ext.refCal.referenceLabel)
        // Waits until the uncalibrated-reference notice is gone before the defaults are checked.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(s.ext.refCal.refUncalibrated)).fetchSemanticsNodes().isEmpty() }
        // The defaults: the calibrated mic is the reference, the other one the target.
        assertEquals(listOf(ref.key, target.key), listOf(vm.referenceKey.value, vm.targetKey.value))
        click(s.ext.refCal.start)
        // The target hears the reference's noise 6 dB lower.
        for ((step, gain) in listOf(RefCalViewModel.Step.CAPTURE_TARGET to 0.5f, RefCalViewModel.Step.RESULT to 0.25f)) {
            Loopback.install(gain = gain, realTime = true) // the noise is heard from the capture's first read on
            // The first capture, at gain 0.5, is the reference's and moves the step to
            // CAPTURE_TARGET; the second, at 0.25, is the target's and moves it to RESULT, so the
            // two are 20·log10(0.25 / 0.5) ≈ −6.02 dB apart.
            click(s.ext.refCal.captureNow)
            // The capture's delay(400) and its resumptions run on the paused main looper, which
            // waitUntil neither runs nor moves on: let it run, 400 ms of its clock per poll.
            rule.waitUntil(60_000) {
                ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
                // A failure ends the wait early, so the null check below reports it instead of a
                // timeout.
                vm.step.value == step || vm.failure.value != null
            }
            assertEquals(null, vm.failure.value)
        }
        click(s.ext.refCal.saveAndBind)
        rule.waitUntil(10_000) { vm.savedName.value != null }
        // Two calibrations now exist, the reference's and then the target's; the target's
        // sensitivity should be −11.2 − 6.02 = −17.22 dB, within 0.5.
        assertEquals(listOf(ref.key, target.key), store.list().map { it.micKey })
        // The reference's sensitivity, shifted by the target's level against it.
        assertEquals(-11.2f - 6.02f, store.list().last().sensFactorDb!!, 0.5f)
    }
}
