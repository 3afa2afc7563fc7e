package com.eldarix.sonoscope.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.eldarix.sonoscope.MainActivity
import com.eldarix.sonoscope.data.ChatStore
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.stubs.AiProviderStub
import com.eldarix.sonoscope.ui.i18n.EnStrings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ai = AiProviderStub.start()
    private val s = EnStrings

    @After
    fun stopStub() = ai.stop()

    @Test
    fun newChatSendsAndShowsTheStreamedReplyWhileAnEmptyInputSendsNothing() {
        SettingsStore.get(rule.activity).setLanguage("en")
        rule.onNodeWithText(s.tabAssistant).performClick()

        // The provider set through the setup card: an OpenAI-compatible endpoint (the stand-in).
        rule.onNodeWithContentDescription(s.configureAi).performClick()
        rule.onNodeWithText("OpenAI").performClick()
        rule.onNodeWithText(s.aiBaseUrl).performTextReplacement(ai.openAiBaseUrl)
        rule.onNodeWithText(s.aiApiKey).performTextReplacement("sk-test")
        rule.onNodeWithText(s.save).performScrollTo().performClick()

        rule.onAllNodesWithText(s.newChat)[0].performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText(s.newChatGuideTitle).fetchSemanticsNodes().isNotEmpty() }

        // Empty input: nothing is sent, the new chat's guide stays.
        rule.onNodeWithContentDescription(s.send).performClick()
        rule.waitForIdle()
        rule.onNodeWithText(s.newChatGuideTitle).assertExists()

        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("How is my bass?")
        rule.onNodeWithContentDescription(s.send).performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("read your message", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasText("bass?\" with", substring = true)).assertExists()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(s.send).fetchSemanticsNodes().isNotEmpty() }

        val chat = ChatStore(rule.activity).list().single()
        assertEquals(listOf("user", "assistant"), chat.messages.map { it.role })
        assertEquals("How is my bass?", chat.messages[0].content.lines().last())
    }
}
