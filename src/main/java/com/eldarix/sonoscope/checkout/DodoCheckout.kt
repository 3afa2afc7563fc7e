package com.eldarix.sonoscope.checkout

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.eldarix.sonoscope.ai.BackendClient

/**
 * Launches a Dodo hosted checkout for a plan's product in a Chrome Custom Tab.
 *
 * After payment the checkout redirects to [RETURN_URL], recognised by [isReturn].
 * metadata_account_id rides along so the purchase can be tied to the account.
 */
object DodoCheckout {

    const val RETURN_URL = "sonoscope://checkout/return"

    fun isReturn(uri: Uri?): Boolean =
        uri != null && uri.scheme == "sonoscope" && uri.host == "checkout"

    fun buyUrl(checkoutHost: String, plan: BackendClient.Plan, account: BackendClient.Account): String {
        val b = Uri.parse("${checkoutHost.trimEnd('/')}/${plan.productId}").buildUpon()
        b.appendQueryParameter("redirect_url", RETURN_URL)
        b.appendQueryParameter("metadata_account_id", account.id.toString())
        // A null or blank email sends neither email nor disableEmail, so the field is locked only
        // when it is prefilled.
        account.email?.takeIf { it.isNotBlank() }?.let {
            b.appendQueryParameter("email", it)
            // Prefilled and locked so the address can't be changed on the checkout page.
            b.appendQueryParameter("disableEmail", "true")
        }
        return b.build().toString()
    }

    fun launch(context: Context, checkoutHost: String, plan: BackendClient.Plan, account: BackendClient.Account) {
        CustomTabsIntent.Builder().setShowTitle(true).build()
            .launchUrl(context, Uri.parse(buyUrl(checkoutHost, plan, account)))
    }
}
