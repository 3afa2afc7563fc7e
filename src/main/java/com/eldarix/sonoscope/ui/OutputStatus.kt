/*
 * Tracks the audio output device the same way the mic status does. rememberOutputStatus merges
 * three sources: the output list from OutputDevices, re-read on every system device add or remove;
 * the pinned key from settings; and the active output published by AudioIo. OutputStatusRow shows
 * the result and opens OutputPickerDialog. The dialog writes the chosen key back to settings, or
 * an empty key for automatic, so every reader recomposes. Name and icon helpers map OutputKind to
 * localized labels and icons, and some shared words come from the microphone strings.
 */
package com.eldarix.sonoscope.ui

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldarix.sonoscope.audio.AudioIo
import com.eldarix.sonoscope.audio.OutputDevice
import com.eldarix.sonoscope.audio.OutputDevices
import com.eldarix.sonoscope.audio.OutputKind
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.LocalStrings

/** Which output is in use: `device`, whether playback is `live`, all outputs, and the user's
 *  pinned pick (empty = none pinned). */
class OutputStatus(
    val device: OutputDevice?,
    val live: Boolean,
    val all: List<OutputDevice>,
    val pinnedKey: String,
)

@Composable
fun rememberOutputStatus(): OutputStatus {
    val ctx = LocalContext.current
    val settings = LocalSettings.current
    val pinnedKey by settings.preferredOutputKey.collectAsStateWithLifecycle()
    /**
     * Seeded once with the current list and kept across recompositions; only the callback below
     * replaces it.
     */
    val devices = remember { mutableStateOf(OutputDevices.list(ctx)) }

    /**
     * Registered once per context and removed on dispose, so the callback never outlives the
     * composition that owns it.
     */
    DisposableEffect(ctx) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Refresh the device list whenever outputs are plugged in or removed.
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                devices.value = OutputDevices.list(ctx)
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                devices.value = OutputDevices.list(ctx)
            }
        }
        // Delivered on the main looper, so the state writes happen on the main thread.
        am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
        onDispose { am.unregisterAudioDeviceCallback(cb) }
    }

    /**
     * Non-null only while playback runs; live is derived from this value alone.
     */
    val active = AudioIo.activeOutput.collectAsStateWithLifecycle().value
    /**
     * Active output first, then the pinned device if still listed, then the first listed. Example:
     * nothing playing and a pinned output that was unplugged gives the first listed output, while
     * pinnedKey still holds the stale key.
     */
    val shown = active ?: devices.value.firstOrNull { it.key == pinnedKey } ?: devices.value.firstOrNull()
    return OutputStatus(
        device = shown,
        live = active != null,
        all = devices.value,
        pinnedKey = pinnedKey,
    )
}

/**
 * False when there is no device; otherwise it tests the shown device, whether that is the active
 * one or a preview.
 */
val OutputStatus.isBluetooth: Boolean get() = device?.kind == OutputKind.BLUETOOTH
/**
 * Null unless the shown device is Bluetooth and reports a non-empty product name.
 */
val OutputStatus.bluetoothName: String? get() = device?.takeIf { it.kind == OutputKind.BLUETOOTH }?.productName?.takeIf { it.isNotEmpty() }

/** A device's user-facing name: the OS product name for external outputs
 *  that report one, otherwise the generic kind name. */
fun OutputDevice.displayName(s: AppStrings): String =
    if (isExternal && productName.isNotEmpty()) productName else genericName(s)

/** Generic kind name for the picker's secondary line (headphones,
 *  Bluetooth…); empty when it would duplicate the title. */
fun OutputDevice.kindLabel(s: AppStrings): String {
    // Example: a wired output without a product name displays its kind name, so the subtitle is
    // empty; a Bluetooth output with a product name gets the kind name as its subtitle.
    val g = genericName(s)
    return if (displayName(s) == g) "" else g
}

private fun OutputDevice.genericName(s: AppStrings): String = s.ext.output.run {
    // An exhaustive when over OutputKind, so a new kind fails to compile here until it gets a
    // label.
    when (kind) {
        OutputKind.BUILTIN -> kindBuiltIn
        OutputKind.WIRED -> kindWired
        OutputKind.USB -> kindUsb
        OutputKind.BLUETOOTH -> kindBluetooth
        OutputKind.HDMI -> kindHdmi
        OutputKind.OTHER -> kindOther
    }
}

private fun OutputDevice.icon(): ImageVector = when (kind) {
    OutputKind.WIRED -> Icons.Filled.Headphones
    OutputKind.USB -> Icons.Filled.Usb
    OutputKind.BLUETOOTH -> Icons.Filled.Bluetooth
    OutputKind.HDMI -> Icons.Filled.Cast
    // Built-in and other outputs share the speaker icon.
    OutputKind.BUILTIN, OutputKind.OTHER -> Icons.Filled.Speaker
}

/** Settings row: the current output device, with a picker to pin one
 *  or go back to automatic selection. */
@Composable
fun OutputStatusRow(modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    val o = s.ext.output
    val status = rememberOutputStatus()
    val device = status.device
    // Picker visibility is local to this row.
    var showPicker by remember { mutableStateOf(false) }

    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // With no device, the speaker icon is shown in the secondary colour.
        val icon = device?.icon() ?: Icons.Filled.Speaker
        Icon(
            icon,
            null,
            Modifier.size(16.dp),
            tint = if (device?.isExternal == true) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.secondary,
        )
        Spacer(Modifier.width(6.dp))
        val name = device?.displayName(s) ?: o.none
        // The pinned badge comes from the microphone strings, as do the change and auto labels
        // used below.
        val suffix = if (status.pinnedKey.isNotEmpty()) " · ${s.ext.mic.pinnedBadge}" else ""
        Text(
            "${o.title}: $name$suffix",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = { showPicker = true }) { Text(s.ext.mic.change) }
    }

    if (showPicker) {
        OutputPickerDialog(status, onDismiss = { showPicker = false })
    }
}

@Composable
private fun OutputPickerDialog(status: OutputStatus, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val o = s.ext.output
    val settings = LocalSettings.current
    // The first listed output, the same fallback rememberOutputStatus uses when nothing plays and
    // nothing is pinned.
    val auto = status.all.firstOrNull()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(o.chooseTitle) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutputChoiceRow(
                    title = auto?.let { String.format(s.ext.mic.autoResolvedFmt, it.displayName(s)) }
                        ?: s.ext.mic.autoOption,
                    subtitle = "",
                    selected = status.pinnedKey.isEmpty(),
                ) {
                    // The empty key means automatic, and it is what the selected test above
                    // checks.
                    settings.setPreferredOutputKey("")
                    onDismiss()
                }
                // A pinned key whose output is no longer listed leaves every row unselected,
                // automatic included.
                status.all.forEach { device ->
                    OutputChoiceRow(
                        title = device.displayName(s),
                        subtitle = device.kindLabel(s),
                        selected = status.pinnedKey == device.key,
                    ) {
                        settings.setPreferredOutputKey(device.key)
                        onDismiss()
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    o.chooseHint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(s.ext.mic.change) } },
    )
}

@Composable
private fun OutputChoiceRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row and the radio button share onClick, so tapping either one saves the choice and
        // closes the dialog.
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(4.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
    }
}
