/*
 * Settings for mains hum, read from and written to SettingsStore. Each control shows the store's
 * collected flow and calls a store setter on input, so the UI changes only once the flow emits the
 * new value.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.ui.i18n.AppStrings

/** The mains-hum settings: grid frequency (auto / 50 / 60 Hz) and the live hum badge. */
@Composable
fun HumSettingsContent(store: SettingsStore, s: AppStrings) {
    // mainsFreq is a string key, not a number.
    val mains by store.mainsFreq.collectAsStateWithLifecycle()
    val badge by store.humIndicator.collectAsStateWithLifecycle()
    Column(Modifier.padding(16.dp)) {
        Text(s.ext.mainsFreqLabel, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The keys "auto", "50" and "60" are compared with the stored value. Only the auto
            // label is localized, since the hertz labels read the same in every language.
            for ((key, label) in listOf("auto" to s.ext.mainsFreqAuto, "50" to "50 Hz", "60" to "60 Hz")) {
                // A stored value other than these three keys leaves every chip unselected.
                FilterChip(selected = mains == key, onClick = { store.setMainsFreq(key) }, label = { Text(label) })
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.ext.humIndicatorLabel, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // The switch shows the stored flag rather than local state, so it flips only after the
            // store emits.
            Switch(checked = badge, onCheckedChange = { store.setHumIndicator(it) })
        }
        Spacer(Modifier.height(8.dp))
        Text(s.ext.humSettingsDesc, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
    }
}
