/*
 * Exercises the History tab through the running activity under Robolectric: it seeds two projects
 * and five measurements directly through the stores, then opens the tab and works the folder list,
 * the overlay checkboxes, the row actions and the detail dialog. Checks run against both the
 * composed UI and what MeasurementStore lists afterwards, so each action is shown to reach
 * storage. Four measurements go into Desk and one into no project, which the tab counts as a
 * folder of its own.
 */
package com.eldarix.sonoscope.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.eldarix.sonoscope.MainActivity
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.ProjectStore
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.ui.i18n.EnStrings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The History tab: folders by project, a three-curve overlay, rename / move / delete, and the detail dialog. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * The activity is already running when the test body starts, so the seeded data only has to
     * exist before the History tab is opened.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val s = EnStrings

    /**
     * Several nodes can carry the same text, so only the one with a click action is taken;
     * filterToOne fails if none or more than one of them is clickable.
     */
    private fun clickButton(text: String) =
        rule.onAllNodesWithText(text).filterToOne(hasClickAction()).performClick()

    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun historyListsByProjectOverlaysThreeAndRenamesMovesDeletes() {
        SettingsStore.get(rule.activity).setLanguage("en")
        val ctx = rule.activity
        val desk = ProjectStore(ctx).create("Desk")
        val shelf = ProjectStore(ctx).create("Shelf")
        val store = MeasurementStore(ctx)
        val f = ResponseAnalyzer.logFreqs
        val names = listOf("Alpha", "Bravo", "Charlie", "Delta")
        // Measurement i gets a flat curve at i dB and figures 1.5 + i and 40 + i; for Delta, i = 3
        // gives 4.5 and 43, the values the dialog check at the end expects.
        names.forEachIndexed { i, n ->
            store.save(n, AnalysisResult(f, FloatArray(f.size) { i.toFloat() }, FloatArray(0), FloatArray(0),
                1.5f + i, 40f + i, 16_000f, false, false), desk.id)
        }
        // Saved without a project id, so it lands in the ungrouped folder that reports 1 item.
        store.save("Loose", AnalysisResult(f, FloatArray(f.size), FloatArray(0), FloatArray(0), 1f, 30f, 20_000f, false, false))

        rule.onNodeWithText(s.tabHistory).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Desk").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("4 ${s.itemsSuffix}", substring = true).assertExists()
        rule.onNodeWithText("0 ${s.itemsSuffix}", substring = true).assertExists() // Shelf
        rule.onNodeWithText("1 ${s.itemsSuffix}", substring = true).assertExists() // Ungrouped
        rule.onNodeWithText("Desk").performClick()
        names.forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Loose").assertDoesNotExist()

        // Up to three curves overlay (each then also named in the legend); a fourth tick is refused.
        val boxes = rule.onAllNodes(isToggleable())
        for (i in 0..3) boxes[i].performScrollTo().performClick()
        rule.waitForIdle()
        for (i in 0..2) boxes[i].assertIsOn()
        boxes[3].assertIsOff()
        // A ticked name shows twice, once in its row and once in the legend, so exactly three
        // names with two matches means three curves are overlaid.
        rule.waitUntil(10_000) { names.count { rule.onAllNodesWithText(it).fetchSemanticsNodes().size == 2 } == 3 }

        rule.onNodeWithContentDescription("${s.rename} Alpha").performScrollTo().performClick()
        // The rename dialog's field must be the only node with a set-text action on screen, or
        // onNode fails.
        rule.onNode(hasSetTextAction()).performTextReplacement("Echo")
        clickButton(s.rename)
        rule.onNodeWithContentDescription("${s.moveToProject} Bravo").performScrollTo().performClick()
        rule.onNodeWithText("Shelf").performClick()
        clickButton(s.moveToProject)
        rule.onNodeWithContentDescription("${s.delete} Charlie").performScrollTo().performClick()
        clickButton(s.delete)
        // Waits on the store rather than the UI, so the move has been written before the final
        // assertions read the list.
        rule.waitUntil(10_000) { store.list().any { it.projectId == shelf.id } }
        listOf("Alpha", "Charlie").forEach(::gone) // Bravo stays in the legend if ticked: the overlay spans folders
        val byName = store.list().associateBy { it.name }
        assertEquals(setOf("Echo", "Bravo", "Delta", "Loose"), byName.keys)
        assertEquals(desk.id, byName.getValue("Echo").projectId)
        assertEquals(shelf.id, byName.getValue("Bravo").projectId)

        // The detail dialog opens from the list with the saved figures.
        clickButton("Delta")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("43 Hz").fetchSemanticsNodes().isNotEmpty() }
        // ±4.5 dB is 1.5 + 3, 43 Hz is 40 + 3, and 16.00 kHz is the saved 16 000 Hz given in kHz
        // to two decimals.
        for (figure in listOf("±4.5 dB", "43 Hz", "16.00 kHz")) rule.onNodeWithText(figure).assertExists()
    }
}
