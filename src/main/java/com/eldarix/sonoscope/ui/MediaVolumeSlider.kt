/*
 * Provides two Compose helpers that work on the music stream through AudioManager.
 * MediaVolumeSlider keeps a state copy of the stream volume, sends slider moves to the system and
 * picks up outside changes by polling. rememberVolumeCheckedStart returns a click handler that
 * reads the live volume at click time. When the settings store's volumeCheck flag is on and the
 * level is low, the handler stores the percentage in state, which shows a dialog instead of
 * calling onStart. Both helpers read the maximum volume once and work out percentages against it.
 */
package com.eldarix.sonoscope.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Polls `AudioManager` every 300 ms so external volume changes
 * reflect on the slider.
 */
@Composable
fun MediaVolumeSlider(modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val audio = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val max = remember { audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
    // Seeded with the current level so the first frame is correct before the polling loop runs.
    val cur = remember { mutableIntStateOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC)) }

    // Reflect external volume changes (hardware keys or another app).
    LaunchedEffect(Unit) {
        while (true) {
            val live = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (live != cur.intValue) cur.intValue = live
            delay(300)
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Example: level 7 of max 15 gives 46.67, shown as 47%.
        val pct = (cur.intValue * 100f / max.toFloat()).roundToInt()
        Text("${s.ext.mediaVolume}: $pct%", style = MaterialTheme.typography.titleSmall)
        // Each value maps to one system step: steps = max - 1 gives max + 1 stops from 0 to max
        // (for max 15, 16 stops). Moves are rounded, clamped, written to state and sent to the
        // system with no flags.
        Slider(
            value = cur.intValue.toFloat(),
            onValueChange = {
                val target = it.roundToInt().coerceIn(0, max)
                cur.intValue = target
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            },
            valueRange = 0f..max.toFloat(),
            steps = (max - 1).coerceAtLeast(0),
        )
        Text(
            s.ext.mediaVolumeHint,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}

/**
 * Wraps a "Start" handler in a low-volume warning when the user's media
 * volume is below 40 % and the volume-check preference is enabled.
 *
 * Returns a no-arg lambda suitable for use as a button's onClick; the
 * warning dialog is shown from here while a warning is pending.
 */
@Composable
fun rememberVolumeCheckedStart(onStart: () -> Unit): () -> Unit {
    val s = LocalStrings.current
    val store = LocalSettings.current
    val ctx = LocalContext.current
    val audio = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val max = remember { audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
    var pendingPct by remember { mutableStateOf<Int?>(null) }

    // The dialog stays up while pendingPct is non-null. Every button and the dismiss action clear
    // it.
    pendingPct?.let { pct ->
        AlertDialog(
            onDismissRequest = { pendingPct = null },
            title = { Text(s.ext.volumeLowTitle) },
            text = { Text(s.ext.volumeLowText.format(pct)) },
            confirmButton = {
                Row {
                    TextButton(onClick = { pendingPct = null; onStart() }) {
                        Text(s.ext.startAnyway)
                    }
                    // Sets 70% of max before starting. For max 15, 10.5 rounds to 11.
                    TextButton(onClick = {
                        val target = (max * 0.7f).roundToInt()
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                        pendingPct = null; onStart()
                    }) {
                        Text(s.ext.setVolumeAndStart)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingPct = null }) {
                    Text(s.cancel)
                }
            },
        )
    }

    // Recreated only when audio, store or onStart changes. max needs no key because it is
    // remembered once.
    return remember(audio, store, onStart) {
        {
            val cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            // For max 15 the threshold is 6.0. Level 5 warns with 33%, while level 6 starts at
            // once.
            if (store.volumeCheck.value && cur < (max * 0.40f)) {
                pendingPct = (cur * 100f / max.toFloat()).roundToInt()
            } else {
                onStart()
            }
        }
    }
}
