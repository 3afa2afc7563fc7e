/*
 * Checks that the checkout URL built for a plan carries the account and a return URL the app
 * recognises. A stub backend supplies both the catalog, whose checkout host points back at the
 * stub, and a newly registered account. The stub is stopped in finally, so a failed assertion
 * still shuts it down.
 */
package com.eldarix.sonoscope.checkout

import android.net.Uri
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DodoCheckoutTest {
    @Test fun buyUrlCarriesAccountAndReturnUrl() {
        val stub = BackendStub.start()
        try {
            val (catalog, account) = runBlocking {
                val code = BackendClient.sendCode(stub.baseUrl, "dee@example.com")!!
                BackendClient.catalog(stub.baseUrl, "sonoscope") to
                    BackendClient.register(stub.baseUrl, "dee@example.com", "secret1", code).account
            }
            val plan = catalog.plans.first { it.tier == "svip" }
            val url = Uri.parse(DodoCheckout.buyUrl(catalog.checkoutHost, plan, account))
            // The URL has the form host/checkout/productId? followed by its query parameters.
            assertTrue(url.toString().startsWith("${stub.baseUrl}/checkout/${plan.productId}?"))
            // The account id travels as metadata, next to the redirect URL and the email checked
            // below.
            assertEquals(account.id.toString(), url.getQueryParameter("metadata_account_id"))
            assertEquals(DodoCheckout.RETURN_URL, url.getQueryParameter("redirect_url"))
            assertEquals("dee@example.com", url.getQueryParameter("email"))
            // The redirect target must be accepted by isReturn, which closes the round trip.
            assertTrue(DodoCheckout.isReturn(Uri.parse(url.getQueryParameter("redirect_url"))))
        } finally {
            stub.stop()
        }
    }
}
