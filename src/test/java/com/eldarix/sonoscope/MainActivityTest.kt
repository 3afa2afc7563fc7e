package com.eldarix.sonoscope

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.EnStrings
import com.eldarix.sonoscope.ui.i18n.ZhStrings
import com.eldarix.sonoscope.ui.screens.SavedViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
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

    @Test
    fun aLockedExportOpensTheAccountOnTheMeTab() {
        SettingsStore.get(rule.activity).apply { setLanguage("en"); clearVipSession() }
        val f = ResponseAnalyzer.logFreqs
        // Saved where the History tab's model reads: Robolectric keeps the first test's Application in
        // AndroidViewModelFactory's static instance, so that is not always rule.activity's.
        val app = ViewModelProvider(rule.activity)[SavedViewModel::class.java].getApplication<Application>()
        MeasurementStore(app)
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
