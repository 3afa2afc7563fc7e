/*
 * Drives the Assistant tab through the running activity against two local stubs: an AI provider
 * stub whose base URL is typed into the setup card, and BackendStub for the account test.
 * openNewChat configures a provider and opens an empty chat, send types into the last text field
 * and presses send, and toggleAttached flips one measurement's attachment through the attach
 * dialog. The stub's replies quote the message and count the attached measurements, so the tests
 * read them on screen and then check what ChatStore saved. Both stubs start with each test
 * instance and stop after each test.
 */
package com.eldarix.sonoscope.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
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
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.data.ChatStore
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.stubs.AiProviderStub
import com.eldarix.sonoscope.stubs.BackendStub
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import com.eldarix.sonoscope.ui.i18n.EnStrings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistantScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ai = AiProviderStub.start()
    private val s = EnStrings

    private val backend = BackendStub.start()

    @After
    fun stopStubs() { ai.stop(); backend.stop() }

    /**
     * Uses a substring match over all nodes, so it never throws on zero or several matches and can
     * be polled inside waitUntil.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the Assistant tab, sets [provider] through the setup card and starts a chat. */
    private fun openNewChat(provider: String = "OpenAI") {
        // English is set first so that the EnStrings labels the test clicks match what is shown.
        SettingsStore.get(rule.activity).setLanguage("en")
        rule.onNodeWithText(s.tabAssistant).performClick()
        rule.onNodeWithContentDescription(s.configureAi).performClick()
        rule.onNodeWithText(provider).performClick()
        // The endpoint and key are filled in only for the default provider; the account provider
        // used by the refusal test goes straight to Save.
        if (provider == "OpenAI") {
            // An OpenAI-compatible endpoint: the stand-in.
            rule.onNodeWithText(s.aiBaseUrl).performTextReplacement(ai.openAiBaseUrl)
            rule.onNodeWithText(s.aiApiKey).performTextReplacement("sk-test")
        }
        rule.onNodeWithText(s.save).performScrollTo().performClick()
        rule.onAllNodesWithText(s.newChat)[0].performClick()
        // The new chat's guide marks an open chat with no messages yet.
        rule.waitUntil(5_000) { shows(s.newChatGuideTitle) }
    }

    private fun send(text: String) {
        // The message box is taken to be the last text field on screen.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
        rule.onNodeWithContentDescription(s.send).performClick()
    }

    private fun toggleAttached(name: String, attached: Boolean) {
        rule.onNodeWithContentDescription(s.attachData).performClick()
        rule.onNodeWithText(name).performClick()
        // Waits until the presence of the attached line matches the wanted state, so the helper
        // works for both attaching and detaching.
        rule.waitUntil(5_000) { shows("${s.attachedData}: $name") == attached }
        rule.onNodeWithText(s.close).performClick()
    }

    @Test
    fun newChatSendsAndShowsTheStreamedReplyWhileAnEmptyInputSendsNothing() {
        openNewChat()

        // Empty input: nothing is sent, the new chat's guide stays.
        rule.onNodeWithContentDescription(s.send).performClick()
        rule.waitForIdle()
        rule.onNodeWithText(s.newChatGuideTitle).assertExists()

        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("How is my bass?")
        rule.onNodeWithContentDescription(s.send).performClick()
        // The stub's reply quotes the user's message, so finding the end of that message in the
        // reply shows that the text reached the provider.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("read your message", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasText("bass?\" with", substring = true)).assertExists()
        // The wait for the send button to show again comes before reading ChatStore, so the store
        // is read after streaming has finished.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(s.send).fetchSemanticsNodes().isNotEmpty() }

        val chat = ChatStore(rule.activity).list().single()
        assertEquals(listOf("user", "assistant"), chat.messages.map { it.role })
        // Only the last line is compared, so anything stored above the typed text does not fail
        // the check.
        assertEquals("How is my bass?", chat.messages[0].content.lines().last())
    }

    @Test
    fun attachedMeasurementGoesWithTheMessageTheSummarySavesAsMarkdownAndRegenerateReplacesTheReply() {
        val f = ResponseAnalyzer.logFreqs
        val result = AnalysisResult(f, FloatArray(f.size), floatArrayOf(), floatArrayOf(), 1.5f, 40f, 18000f, false, false)
        MeasurementStore(rule.activity).save("Desk", result)
        openNewChat()
        toggleAttached("Desk", true)
        send("How is my bass?")
        // The reply counts the attached measurements, so 1 here shows that Desk went with the
        // message.
        rule.waitUntil(10_000) { shows("with 1 attached measurement") }
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(s.send).fetchSemanticsNodes().isNotEmpty() }

        // Summary as Markdown, saved where the save sheet "picks" (the CreateDocument launch is answered with doc).
        val doc = Uri.parse("content://documents/summary.md")
        val sink = object : ByteArrayOutputStream() { @Volatile var closed = false; override fun close() { closed = true } }
        shadowOf(rule.activity.contentResolver).registerOutputStream(doc, sink)
        rule.onNodeWithContentDescription(s.ext.exportSummary).performClick()
        rule.onNodeWithText(s.ext.exportFormatMd).performClick()
        // The icon names the summary only by content description, so requiring visible text plus a
        // click action picks the dialog's button.
        rule.onNode(hasText(s.ext.exportSummary) and hasClickAction()).performClick()
        rule.waitUntil(10_000) { shows(s.ext.exportSave) }
        rule.onNodeWithText(s.ext.exportSave).performClick()
        // With the real activity, the shadow records the launch; the test checks that it asks to
        // create a document and answers RESULT_OK with doc, whose writes go to sink.
        val launch = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, launch.intent.action)
        shadowOf(rule.activity).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(doc))
        rule.waitUntil(10_000) { sink.closed }
        val md = sink.toString("UTF-8")
        // The whole Markdown serves as the assertion message, so a failure prints what was
        // written.
        assertTrue(md, md.startsWith("OpenAI-compatible") && "Please write a concise" in md)
        // The attached measurement appears as a level-three heading on its own line.
        assertTrue(md, "\n### Desk\n" in md)
        rule.onNodeWithText(s.close).performClick()

        // Detached, the regenerated reply takes the old one's place and carries no measurement.
        toggleAttached("Desk", false)
        rule.onNodeWithContentDescription(s.regenerate).performClick()
        // 0 attached shows that the regenerated request went without the detached measurement.
        rule.waitUntil(10_000) { shows("with 0 attached measurement") }
        // The regenerated turn is stored only once the stream ends.
        rule.waitUntil(5_000) { "with 0 attached measurement" in ChatStore(rule.activity).list().single().messages.last().content }
        val chat = ChatStore(rule.activity).list().single()
        // There is still one user message and one assistant message: the regenerated reply
        // replaced the old one instead of being appended.
        assertEquals(listOf("user", "assistant"), chat.messages.map { it.role })
    }

    @Test
    fun aSecondChatIsRenamedAndDeleted() {
        openNewChat()
        rule.onNodeWithContentDescription(s.ext.chatListPanel).performClick()
        // Text plus a click action picks the list's new-chat button over other nodes with that
        // label.
        rule.onNode(hasText(s.newChat) and hasClickAction()).performClick()
        // Waits on the store so that the second chat exists before it is renamed.
        rule.waitUntil(5_000) { ChatStore(rule.activity).list().size == 2 }
        rule.onNodeWithContentDescription(s.renameChat).performClick()
        rule.onNodeWithText(s.chatName).performTextReplacement("Second")
        rule.onNodeWithText(s.rename).performClick()
        rule.waitUntil(5_000) { ChatStore(rule.activity).list().any { it.name == "Second" } }

        rule.onNodeWithContentDescription(s.ext.chatListPanel).performClick()
        // The list is refreshed after the store is written, so wait for the renamed entry itself.
        val secondDelete = hasContentDescription(s.delete) and hasAnyAncestor(hasText("Second"))
        rule.waitUntil(5_000) { rule.onAllNodes(secondDelete).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(secondDelete).performClick()
        // Confirms in the dialog that the icon click opened.
        rule.onNodeWithText(s.delete).performClick()
        rule.waitUntil(5_000) { ChatStore(rule.activity).list().size == 1 }
        // Only the first chat remains, still under the default name.
        assertEquals(listOf(s.defaultChatName), ChatStore(rule.activity).list().map { it.name })
    }

    @Test
    fun vipWithAFreeAccountShowsTheRefusal() {
        val settings = SettingsStore.get(rule.activity)
        settings.setBackendUrl(backend.baseUrl)
        val email = "free@example.com"
        // A fresh account with no plan granted; its token goes straight into the VIP session,
        // skipping the sign-in screen.
        val auth = runBlocking { BackendClient.register(backend.baseUrl, email, "secret1", BackendClient.sendCode(backend.baseUrl, email)!!) }
        settings.setVipSession(email, auth.token)
        openNewChat(s.providerVip)
        send("How is my bass?")
        rule.waitUntil(10_000) { shows(s.ext.errFreeExhausted) }
        // After the refusal the send button is shown again.
        rule.onNodeWithContentDescription(s.send).assertExists()
    }
}
