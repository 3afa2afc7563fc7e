package com.eldarix.sonoscope

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.checkout.DodoCheckout
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityCheckoutTest {
    private val stub = BackendStub.start()

    @After fun stop() = stub.stop()

    @Test
    fun returningFromTheCheckoutRefreshesThePlan() {
        val settings = SettingsStore.get(ApplicationProvider.getApplicationContext())
        settings.clearVipSession()
        settings.setBackendUrl(stub.baseUrl)
        val email = "pay@example.com"
        val auth = runBlocking { BackendClient.register(stub.baseUrl, email, "secret1", BackendClient.sendCode(stub.baseUrl, email)!!) }
        settings.setVipSession(email, auth.token)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

        stub.grantPlan(email, "vip") // paid in the browser
        assertFalse(settings.featuresUnlocked.value)
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(DodoCheckout.RETURN_URL)))

        val deadline = System.currentTimeMillis() + 10_000
        while (!settings.featuresUnlocked.value && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(settings.featuresUnlocked.value)
    }
}
