/*
 * The composition root. It reads language and theme from SettingsStore as flows and publishes the
 * store, the matching strings and two navigation callbacks as composition locals. It then draws a
 * four-tab bottom bar that selects the screen. The callbacks only change the local tab state, so
 * any screen can switch tabs without holding a reference to this function.
 */
package com.eldarix.sonoscope.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.i18n.stringsFor
import com.eldarix.sonoscope.ui.screens.AssistantScreen
import com.eldarix.sonoscope.ui.screens.MeScreen
import com.eldarix.sonoscope.ui.screens.MeasurementPage
import com.eldarix.sonoscope.ui.screens.SavedScreen
import com.eldarix.sonoscope.ui.theme.AppTheme

/**
 * The tab constants double as indices into the tabs list below, so their values must follow that
 * list's order.
 */
private const val TAB_MEASURE = 0
private const val TAB_ASSISTANT = 1
private const val TAB_HISTORY = 2
private const val TAB_ME = 3

/**
 * The app's root: settings, strings in the chosen language and the chosen theme for everything below,
 * the four bottom tabs, and the update dialog.
 */
@Composable
fun SonoScopeApp() {
    val ctx = LocalContext.current
    // remember makes SettingsStore.get run once for this composition, not on every recomposition.
    val settings = remember { SettingsStore.get(ctx) }
    // Collecting the flow recomposes the tree when the language changes, so stringsFor swaps every
    // string at once.
    val language by settings.language.collectAsStateWithLifecycle()
    val theme by settings.theme.collectAsStateWithLifecycle()
    var tab by rememberSaveable { mutableIntStateOf(TAB_MEASURE) }
    // A one-shot request for MeScreen to open the account. MeScreen clears it through
    // onAccountOpened, so it does not reopen on later visits.
    var openAccount by rememberSaveable { mutableStateOf(false) }
    // Only the change in this counter matters. MeScreen receives it as resetKey.
    var meReset by rememberSaveable { mutableIntStateOf(0) }

    // Composables read these locals instead of taking parameters. LocalOpenAccount moves to the Me
    // tab and raises the open-account flag; LocalOpenAssistant only changes the tab.
    CompositionLocalProvider(
        LocalSettings provides settings,
        LocalStrings provides stringsFor(language),
        LocalOpenAccount provides { tab = TAB_ME; openAccount = true },
        LocalOpenAssistant provides { tab = TAB_ASSISTANT },
    ) {
        // AppTheme wraps everything so a theme change from the settings flow restyles the whole
        // app.
        AppTheme(theme) {
            val s = LocalStrings.current
            val tabs = listOf(
                s.tabMeasure to Icons.Filled.GraphicEq,
                s.tabAssistant to Icons.Filled.AutoAwesome,
                s.tabHistory to Icons.Filled.History,
                s.tabMe to Icons.Filled.AccountCircle,
            )
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        // The index i is compared directly with the TAB_ constants.
                        tabs.forEachIndexed { i, (label, icon) ->
                            NavigationBarItem(
                                selected = tab == i,
                                onClick = {
                                    if (tab == i && i == TAB_ME) meReset++ // tapping Me again goes back to its hub
                                    tab = i
                                },
                                icon = { Icon(icon, null) },
                                label = { Text(label) },
                            )
                        }
                    }
                },
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    // Only the selected tab is composed, so switching away disposes the previous
                    // screen and runs its DisposableEffect cleanups.
                    when (tab) {
                        TAB_MEASURE -> MeasurementPage()
                        TAB_ASSISTANT -> AssistantScreen()
                        TAB_HISTORY -> SavedScreen()
                        TAB_ME -> MeScreen(resetKey = meReset, openAccount = openAccount, onAccountOpened = { openAccount = false })
                    }
                }
            }
            // Placed outside the Scaffold, so the update dialog can appear over any tab.
            UpdateDialogHost()
        }
    }
}
