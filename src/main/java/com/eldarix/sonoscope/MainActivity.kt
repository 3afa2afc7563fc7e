package com.eldarix.sonoscope

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.eldarix.sonoscope.checkout.DodoCheckout
import com.eldarix.sonoscope.ui.SonoScopeApp
import com.eldarix.sonoscope.ui.screens.AccountViewModel

/** The app's only activity: shows [SonoScopeApp]; a return from the checkout refreshes the account. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) onCheckoutReturn(intent)
        setContent { SonoScopeApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        onCheckoutReturn(intent)
    }

    /** After a payment the plan may have changed: fetch the account again (the same model the Me tab shows). */
    private fun onCheckoutReturn(intent: Intent?) {
        if (DodoCheckout.isReturn(intent?.data)) ViewModelProvider(this)[AccountViewModel::class.java].refresh()
    }
}
