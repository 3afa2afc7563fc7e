package com.eldarix.sonoscope

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.EnStrings
import com.eldarix.sonoscope.ui.i18n.ZhStrings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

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
}
