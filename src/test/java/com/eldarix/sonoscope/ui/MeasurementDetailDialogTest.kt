/*
 * Composes the saved-measurement dialog on its own, without an activity, and supplies settings,
 * English strings and an activity-result registry through composition locals. open() stores a
 * measurement and shows its dialog; the registry answers every launch at once with doc, and the
 * shadow content resolver hands Sink to writes to doc, so an export has finished when Sink is
 * closed. The free test expects every paid action to stop at the upgrade prompt, and the paid test
 * signs up against BackendStub with a granted plan before checking the CSV, PNG and auto-EQ
 * output. Native graphics mode gives the THD drawing real pixels to inspect.
 */
package com.eldarix.sonoscope.ui

import android.app.Application
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.AutoEq
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.stubs.BackendStub
import com.eldarix.sonoscope.ui.charts.ThdChart
import com.eldarix.sonoscope.ui.i18n.EnStrings
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.screens.AccountViewModel
import com.eldarix.sonoscope.ui.theme.AppTheme
import java.io.ByteArrayOutputStream
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The saved-measurement dialog: its figures, and CSV/PNG export behind the paid plan. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasurementDetailDialogTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Started when the test instance is built, so each test gets its own running stub, which
     * stop() shuts down afterwards.
     */
    private val stub = BackendStub.start()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsStore.get(ctx)
    private val doc = Uri.parse("content://documents/export")
    private val sink = Sink()
    /**
     * A 3 dB sine ripple across the analyzer's points, with one cycle about every 2π·20 ≈ 126
     * points; the auto-EQ check later tests whether the filters reduce it.
     */
    private val mags = FloatArray(ResponseAnalyzer.POINTS) { 3f * sin(it / 20f) }

    @After fun stop() = stub.stop()

    private class Sink : ByteArrayOutputStream() {
        @Volatile var closed = false
        override fun close() { closed = true }
    }

    /** Saves a measurement as the app does and opens its dialog; the save sheet "picks" [doc]. */
    private fun open() {
        shadowOf(ctx.contentResolver).registerOutputStream(doc, sink)
        val f = ResponseAnalyzer.logFreqs
        // 3.2, 45 and 18000 are the figures the free test expects to read as ±3.2 dB, 45 Hz and
        // 18.00 kHz.
        val result = AnalysisResult(
            f, mags, floatArrayOf(100f, 1000f), floatArrayOf(1f, 0.5f),
            3.2f, 45f, 18000f, false, false,
        )
        val m = MeasurementStore(ctx).save("Desk", result)
        // Every launch, whatever its contract, gets doc as its result immediately, so no save
        // sheet shows and the export goes straight to Sink.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, doc)
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        rule.setContent {
            CompositionLocalProvider(
                LocalSettings provides settings,
                LocalStrings provides EnStrings,
                LocalActivityResultRegistryOwner provides owner,
            ) { AppTheme("light") { MeasurementDetailDialog(m, null) {} } }
        }
    }

    private fun export(label: String): ByteArray {
        // Clearing Sink and its flag before the click keeps bytes from an earlier export out of
        // this one, and the wait then stops only when this export closes.
        sink.reset(); sink.closed = false
        rule.onNodeWithText(label).performScrollTo().performClick()
        rule.waitUntil(10_000) { sink.closed }
        return sink.toByteArray()
    }

    @Test
    fun freeAccountSeesTheFiguresAndTheLockOnExport() {
        settings.clearVipSession()
        open()
        for (figure in listOf("±3.2 dB", "45 Hz", "18.00 kHz")) rule.onNodeWithText(figure).assertExists()

        // Every paid button asks for the upgrade instead of acting; the locks are shown.
        assertTrue(rule.onAllNodesWithContentDescription(EnStrings.ext.upgradeTitle).fetchSemanticsNodes().size >= 3)
        // Each paid action opens the upgrade dialog, and Cancel must dismiss it before the next
        // label can be clicked.
        for (label in listOf(EnStrings.exportCsv, EnStrings.exportPng, EnStrings.ext.exportShare, EnStrings.ext.autoEqTitle)) {
            rule.onNodeWithText(label).performScrollTo().performClick()
            rule.onNodeWithText(EnStrings.ext.upgradeTitle).assertExists()
            rule.onNodeWithText(EnStrings.cancel).performClick()
        }
        rule.onNodeWithText(EnStrings.ext.autoEqCopy).assertDoesNotExist()
        // Sink is still empty, so none of the clicks got as far as an export.
        assertEquals(0, sink.size())
    }

    @Test
    fun paidAccountExportsCsvRowsAndAPng() {
        settings.clearVipSession()
        settings.setBackendUrl(stub.baseUrl)
        val email = "pro@example.com"
        // Registration needs the code that sendCode returns; !! fails the test if the stub returns
        // none.
        runBlocking { BackendClient.register(stub.baseUrl, email, "secret1", BackendClient.sendCode(stub.baseUrl, email)!!) }
        stub.grantPlan(email, "vip")
        AccountViewModel(ctx).authenticate(email, "secret1", isRegister = false)
        val deadline = System.currentTimeMillis() + 10_000
        // Sign-in finishes asynchronously. Idling the main looper lets its posted work run, and
        // the loop polls every 20 ms for up to 10 s until features unlock, so the dialog is
        // composed already unlocked.
        while (!settings.featuresUnlocked.value && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        open()

        val csv = String(export(EnStrings.exportCsv)).lines()
        // The header is searched for rather than assumed to be the first line, and the rows run
        // from just after it up to the first blank line.
        val header = csv.indexOf("freq_hz,db_raw,db_smoothed")
        assertTrue(header >= 0)
        val rows = csv.drop(header + 1).takeWhile { it.isNotBlank() }
        // There is one row per analyzer point, and the first is at 20 Hz within 0.01.
        assertEquals(ResponseAnalyzer.POINTS, rows.size)
        assertEquals(20f, rows.first().split(',')[0].toFloat(), 0.01f)

        val png = export(EnStrings.exportPng)
        assertTrue(png.size > 1000)
        // These are the first four bytes of the PNG signature; masking with 0xFF turns the signed
        // byte -119 back into 0x89.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xFF })

        // Auto-EQ: the copied filters, applied to the measured curve, make it flatter.
        rule.onNodeWithText(EnStrings.ext.autoEqTitle).performScrollTo().performClick()
        rule.onNodeWithText(EnStrings.ext.autoEqCopy).performScrollTo().performClick()
        val text = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Each match yields one filter, with its three captures passed to AutoEq.Filter in the
        // order they appear in the line.
        val filters = Regex("PK (\\S+) Hz (\\S+) dB Q (\\S+)").findAll(text)
            .map { AutoEq.Filter(it.groupValues[1].toFloat(), it.groupValues[2].toFloat(), it.groupValues[3].toFloat()) }.toList()
        assertTrue(filters.isNotEmpty())
        val f = ResponseAnalyzer.logFreqs
        val before = ResponseAnalyzer.smooth(mags, 1f / 6f)
        val band = f.indices.filter { f[it] in 60f..12_000f }
        fun spread(db: (Int) -> Float) = band.maxOf(db) - band.minOf(db)
        // Within 60 Hz to 12 kHz, the smoothed curve plus the summed peaking gain of every filter
        // must have a strictly smaller max-minus-min range than the smoothed curve alone.
        assertTrue(spread { i -> before[i] + filters.sumOf { AutoEq.peakingDb(it, f[i]).toDouble() }.toFloat() } < spread { before[it] })
    }

    @Test
    fun theThdCurveIsDrawnAroundAMissingValue() {
        // Captured during composition so the view can be drawn into a bitmap once the chart has
        // laid out.
        lateinit var view: View
        rule.setContent {
            view = LocalView.current
            ThdChart(floatArrayOf(100f, 1000f, 5000f, 10000f), floatArrayOf(1f, Float.NaN, 0.5f, 0.3f), Modifier.size(300.dp, 150.dp))
        }
        rule.waitForIdle()
        val img = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Only the curve is purple; the grid, axes and labels are grey.
        val curve = (0 until img.width).sumOf { x -> (0 until img.height).count { y -> img.getPixel(x, y).let { Color.blue(it) - Color.green(it) > 40 } } }
        // Grey has equal channels, so only pixels where blue exceeds green by more than 40 count.
        // More than 50 of them show that a curve was drawn despite the NaN in the second point.
        assertTrue("curve pixels: $curve", curve > 50)
    }
}
