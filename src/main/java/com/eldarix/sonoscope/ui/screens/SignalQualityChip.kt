package com.eldarix.sonoscope.ui.screens

import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldarix.sonoscope.ui.i18n.AppStrings
import kotlin.math.roundToInt

/**
 * What spoils the live reading [spl], if anything: clipping (the reading is invalid) before mains hum.
 * Each chip opens its explanation; nothing is shown while the signal is clean.
 */
@Composable
fun SignalQualityChip(
    spl: Float,
    clipping: Boolean,
    humHz: Float?,
    strings: AppStrings,
    onClipInfo: () -> Unit,
    onHumInfo: (Int) -> Unit,
) {
    if (clipping) {
        AssistChip(
            onClick = onClipInfo,
            label = { Text(strings.ext.splOverload) },
            colors = AssistChipDefaults.assistChipColors(labelColor = MaterialTheme.colorScheme.error),
        )
    } else if (humHz != null) {
        val hz = humHz.roundToInt()
        AssistChip(onClick = { onHumInfo(hz) }, label = { Text(strings.ext.rtaHum.format(hz)) })
    }
}
