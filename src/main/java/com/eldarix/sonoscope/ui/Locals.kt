/*
 * Declares static composition locals for the settings store and two no-argument callbacks. Reading
 * LocalSettings without a provider fails at once, while both callbacks default to doing nothing.
 */
package com.eldarix.sonoscope.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.eldarix.sonoscope.data.SettingsStore

val LocalSettings: ProvidableCompositionLocal<SettingsStore> = staticCompositionLocalOf<SettingsStore> { error("SettingsStore not provided") }
val LocalOpenAccount: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf<() -> Unit> { {} }

/** Opens the Assistant; a no-op unless provided. */
val LocalOpenAssistant: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf<() -> Unit> { {} }
