package com.eldarix.sonoscope

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.stubs.AiProviderStub
import com.eldarix.sonoscope.stubs.BackendStub
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.EnStrings
import com.eldarix.sonoscope.ui.i18n.ZhStrings
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /** The stand-ins run and the app's settings point at them before the activity starts. */
    @get:Rule(order = 0)
    val stubs = object : ExternalResource() {
        lateinit var backend: BackendStub
        lateinit var ai: AiProviderStub
        override fun before() {
            backend = BackendStub.start()
            ai = AiProviderStub.start()
            val settings = SettingsStore.get(ApplicationProvider.getApplicationContext())
            settings.setLanguage("en")
            settings.setBackendUrl(backend.baseUrl)
            settings.setAiConfig("openai", ai.openAiBaseUrl, "gpt-4o-mini", "stub-key")
        }
        override fun after() { backend.stop(); ai.stop() }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tabs(s: AppStrings) = listOf(s.tabMeasure, s.tabAssistant, s.tabHistory, s.tabMe)

    @Test
    fun startsWithTheTabsAndSwitchesToChineseInSettings() {
        SettingsStore.get(rule.activity).setLanguage("en")
        tabs(EnStrings).forEach { rule.onNodeWithText(it).assertIsDisplayed() }

        rule.onNodeWithText(EnStrings.tabMe).performClick()
        rule.onNodeWithText(EnStrings.toolSettingsTitle).performClick()
        rule.onNodeWithText("中文").performScrollTo().performClick()

        tabs(ZhStrings).forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }

    /** The README's start: the app with the stand-ins running, its visible text printed and a PNG saved. */
    @Test
    fun start() {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Visible screen: $texts")
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val png = File(System.getProperty("screenshot.dir") ?: "target/screenshots", "start.png")
        png.parentFile!!.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
        assertTrue(texts.containsAll(tabs(EnStrings)))
    }

    @Test
    fun aLockedExportOpensTheAccountOnTheMeTab() {
        SettingsStore.get(rule.activity).apply { setLanguage("en"); clearVipSession() }
        val f = ResponseAnalyzer.logFreqs
        MeasurementStore(rule.activity)
            .save("Desk", AnalysisResult(f, FloatArray(f.size), FloatArray(0), FloatArray(0), 1f, 40f, 18000f, false, false))

        rule.onNodeWithText(EnStrings.tabHistory).performClick()
        shown(EnStrings.ungrouped)
        rule.onNodeWithText(EnStrings.ungrouped).performClick()
        rule.onNodeWithText("Desk").performClick()
        shown(EnStrings.exportCsv)
        rule.onNodeWithText(EnStrings.exportCsv).performScrollTo().performClick()
        rule.onNodeWithText(EnStrings.ext.viewPlans).performClick()

        rule.onNodeWithText(EnStrings.accountTitle).assertIsDisplayed()
    }
}
