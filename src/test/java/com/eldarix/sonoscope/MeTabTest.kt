package com.eldarix.sonoscope

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.checkout.DodoCheckout
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.service.KeepAlive
import com.eldarix.sonoscope.service.KeepAliveService
import com.eldarix.sonoscope.stubs.BackendStub
import com.eldarix.sonoscope.ui.i18n.EnStrings
import com.eldarix.sonoscope.update.UpdateSnooze
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Me tab from the running app against the backend stand-in: account, plans, update, keep-alive. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    private val stub = BackendStub.start()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This runs when the test is constructed, before the rule launches MainActivity, so the app
     * starts with this backend URL, English and no VIP session.
     */
    private val settings = SettingsStore.get(app).apply {
        setBackendUrl(stub.baseUrl)
        setLanguage("en")
        clearVipSession()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val s = EnStrings
    private val u = EnStrings.ext.update
    /**
     * The fixed seed makes the published update the same 400 000 bytes on every run, and the
     * download is later compared with them byte for byte.
     */
    private val apk = Random(5).nextBytes(400_000)

    @After fun stop() = stub.stop()

    /**
     * Waits up to 10 s. Use substring for text that carries a value after a fixed prefix.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * When a text labels several nodes, the last one in tree order is clicked. It is scrolled into
     * view first because it may lie below the fold.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    /**
     * Replacing rather than appending lets a field such as the code or password be typed into
     * again.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    private fun openMe(card: String) {
        rule.onNodeWithText(s.tabMe).performClick()
        click(card)
    }

    private fun checkForUpdate() {
        waitFor(u.checkUpdate)
        click(u.checkUpdate)
    }

    /**
     * nextStartedActivity removes each intent it returns, so this drains the queue: a second call
     * sees only activities started after the first. Only ACTION_VIEW intents are kept.
     */
    private fun startedViews() =
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    @Test
    fun registersWithTheDevCodeRenamesLogsOutAndLogsInAgain() {
        val email = "me@example.com"
        openMe(s.accountTitle)
        // s.register labels more than one node. The first one is clicked here; click() takes the
        // last one when the form is submitted.
        rule.onAllNodesWithText(s.register).onFirst().performClick()
        type(s.email, email)
        click(s.sendCode)
        waitFor(s.ext.devCodePrefix, substring = true)
        // The code is the last space-separated word of the text that begins with the prefix.
        val devCode = rule.onNodeWithText(s.ext.devCodePrefix, substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("").substringAfterLast(' ')
        type(s.password, "secret1")
        type(s.ext.confirmPassword, "secret1")
        type(s.emailCode, "000000") // not a code the stand-in hands out
        click(s.register)
        waitFor("${s.authFailed}: ${s.ext.errBadCode}")

        type(s.emailCode, devCode)
        click(s.register)
        waitFor("${s.vipSignedInAs}: $email")
        // A new account starts on the free plan.
        rule.onNodeWithText(s.badgeFree).assertExists()
        type(s.ext.nickname, "Sonic")
        click(s.ext.nicknameSave)
        waitFor(email) // the nickname heads the card, the email below it

        click(s.logOut)
        waitFor(s.vipNotSignedIn)
        type(s.email, email)
        type(s.password, "wrong12")
        click(s.logIn)
        waitFor("${s.authFailed}: ${s.ext.errBadCredentials}")
        type(s.password, "secret1")
        click(s.logIn)
        waitFor(s.ext.nicknameSave)
        // After logging in again, the nickname is still on the account.
        assertEquals(2, rule.onAllNodesWithText("Sonic").fetchSemanticsNodes().size) // heading and nickname field
    }

    @Test
    fun buyingAPlanOpensTheCheckoutForTheAccountAndUnlocksNothing() {
        val email = "buy@example.com"
        // sendCode hands back the code directly, so the account can be set up without the UI.
        val auth = runBlocking { BackendClient.register(stub.baseUrl, email, "secret1", BackendClient.sendCode(stub.baseUrl, email)!!) }
        settings.setVipSession(email, auth.token)
        openMe(s.accountTitle)
        waitFor(s.ext.buy)
        rule.onAllNodesWithText(s.ext.buy).onFirst().performScrollTo().performClick()

        // Exactly one browser view may be opened.
        val url = startedViews().single().data!!
        // The query is cut off so that the product path is compared on its own; the parameters are
        // checked one by one below.
        assertEquals("${stub.baseUrl}/checkout/pdt_sonoscope_vip_month", url.toString().substringBefore('?'))
        assertEquals(auth.account.id.toString(), url.getQueryParameter("metadata_account_id"))
        assertEquals(DodoCheckout.RETURN_URL, url.getQueryParameter("redirect_url"))
        // Opening the checkout changes nothing locally: features stay locked.
        assertFalse(settings.featuresUnlocked.value)
    }

    @Test
    fun forcedUpdateCannotBeDismissedAndDownloadsVerifiesAndInstalls() {
        // With install permission already granted, the update flow goes straight to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        stub.publishUpdate(1400, "0.14.0", apk) // the app's own version code: nothing to offer
        openMe(s.toolSettingsTitle)
        assertEquals(2, rule.onAllNodesWithText(s.ext.mic.change).fetchSemanticsNodes().size) // mic and output rows
        checkForUpdate()
        waitFor(u.upToDate)

        // A minimum supported code above the app's own 1400 makes this update forced, so no Later
        // button is offered.
        stub.publishUpdate(1401, "0.14.1", apk, minSupported = 1401, notes = "Faster sweeps")
        checkForUpdate()
        waitFor("Faster sweeps")
        rule.onNodeWithText(u.forcedNote).assertExists()
        rule.onNodeWithText(u.later).assertDoesNotExist()
        rule.onNodeWithText(u.updateNow).performClick()

        // The intents are collected across polls because each startedViews() call drains the
        // queue; one that arrived on an earlier poll would otherwise be lost.
        val started = mutableListOf<Intent>()
        rule.waitUntil(10_000) { started += startedViews(); started.isNotEmpty() }
        val install = started.single()
        // The APK is handed to the installer through the FileProvider path under updates/ in
        // cacheDir.
        assertEquals("content://${app.packageName}.fileprovider/updates/SonoScope-0.14.1.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, File(app.cacheDir, "updates/SonoScope-0.14.1.apk").readBytes())
    }

    @Test
    fun laterHidesTheOfferUntilTheSnoozeEnds() {
        stub.publishUpdate(1401, "0.14.1", apk, notes = "Faster sweeps")
        openMe(s.toolSettingsTitle)
        checkForUpdate()
        waitFor("Faster sweeps")
        rule.onNodeWithText(u.later).performClick()
        rule.onNodeWithText("Faster sweeps").assertDoesNotExist()

        // The snooze is read from the "update" preferences, with 0 standing for a key that isn't
        // set.
        val prefs = app.getSharedPreferences("update", Context.MODE_PRIVATE)
        val read = { key: String -> prefs.getLong(key, 0L) }
        // The no-op writer keeps these checks from changing the stored snooze.
        assertTrue(UpdateSnooze(read, { _, _ -> }).isSnoozed(1401))
        // Three days plus one second from now: 259 200 000 + 1 000 ms.
        val threeDaysOn = System.currentTimeMillis() + 3L * 24 * 3600 * 1000 + 1000
        assertFalse(UpdateSnooze(read, { _, _ -> }, now = { threeDaysOn }).isSnoozed(1401))
    }

    @Test
    fun keepAliveRunsTheForegroundServiceWhileAnyCallerHoldsIt() {
        // Starts are counted. Two starts issue a single startService, and the service stops only
        // when the second stop brings the count back to zero.
        KeepAlive.start(app)
        KeepAlive.start(app)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertNull(shadowOf(app).nextStartedService)
        KeepAlive.stop(app)
        assertNull(shadowOf(app).nextStoppedService)
        KeepAlive.stop(app)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)

        // Driving the service directly shows that onStartCommand puts it in the foreground with
        // NOTIF_ID.
        val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()
        assertEquals(KeepAliveService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
    }
}
