package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.eldarix.sonoscope.data.SettingsStore

/**
 * Discovery of the phone's audio outputs, plus the pinned-output lookup and the
 * prediction of which output will be used.
 */
object OutputDevices {

    /**
     * Physically-connected outputs, de-duplicated by device id and sorted by render
     * priority (Bluetooth first, built-in last; see [priority]).
     */
    fun list(context: Context): List<OutputDevice> = enumerate(context).map { it.second }

    /** The same enumeration as [list], but keeping each device's live [AudioDeviceInfo]. */
    private fun enumerate(context: Context): List<Pair<AudioDeviceInfo, OutputDevice>> {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Per-kind counters built in lock-step with the de-duplicated, sorted output,
        // so the ordinal is deterministic and gapless for a given key set (e.g. two
        // Bluetooth A2DP sinks -> ordinal 1 and 2 on every rescan).
        val ordinals = HashMap<OutputKind, Int>()
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .mapNotNull { info -> classify(info.type)?.let { info to it } }
            .distinctBy { (info, _) -> info.id }
            .sortedBy { (_, kind) -> priority(kind) }
            .map { (info, kind) ->
                info to OutputDevice(
                    id = info.id,
                    kind = kind,
                    productName = info.productName?.toString()?.trim().orEmpty(),
                    // Address is API 28+.
                    address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        info.address?.trim().orEmpty()
                    } else {
                        ""
                    },
                    ordinal = ordinals.merge(kind, 1) { a, b -> a + b }!!,
                )
            }
    }

    /**
     * The predicted target: the connected output matching the pinned key, else the
     * top-priority connected output, or null if there is none.
     */
    fun predicted(context: Context): OutputDevice? {
        val devices = list(context)
        val pinned = pinnedKey(context)
        // If no connected device matches the pinned key, the top-priority device is used. With no
        // devices the result is null.
        return devices.firstOrNull { it.key == pinned } ?: devices.firstOrNull()
    }

    /**
     * The remembered output's wire key, or "" if nothing has been pinned yet. Not
     * filtered against currently-connected devices.
     */
    fun pinnedKey(context: Context): String = SettingsStore.get(context).preferredOutputKey.value

    /**
     * The remembered output's live [AudioDeviceInfo], or null if nothing has been
     * pinned or it isn't connected right now.
     */
    fun pinnedInfo(context: Context): AudioDeviceInfo? {
        val key = pinnedKey(context)
        if (key.isEmpty()) return null
        // The lookup goes through enumerate rather than list so the match can return the live
        // AudioDeviceInfo.
        return enumerate(context).firstOrNull { (_, device) -> device.key == key }?.first
    }

    /**
     * Build a display [OutputDevice] from an already-known [AudioDeviceInfo]. [kind]
     * defaults to classifying [info.type] itself, falling back to [OutputKind.OTHER].
     * [OutputDevice.ordinal] is left at its default, since this builds an entry in
     * isolation from [enumerate]'s full sorted list.
     */
    fun of(info: AudioDeviceInfo, kind: OutputKind = classify(info.type) ?: OutputKind.OTHER) = OutputDevice(
        id = info.id,
        kind = kind,
        productName = info.productName?.toString()?.trim().orEmpty(),
        address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.address?.trim().orEmpty()
        } else {
            ""
        },
    )

    /**
     * Raw device-type -> [OutputKind]. Null for types that aren't treated as a
     * connected output; those are excluded from [list].
     */
    private fun classify(type: Int): OutputKind? = when (type) {
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_BLE_BROADCAST -> OutputKind.BLUETOOTH

        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_LINE_ANALOG -> OutputKind.WIRED

        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> OutputKind.USB

        // A2DP shares BLUETOOTH with the BLE types, so they all draw from one ordinal counter.
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> OutputKind.BLUETOOTH

        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> OutputKind.BUILTIN

        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_HDMI_ARC -> OutputKind.HDMI

        // Dock is kept as OTHER, while any type not listed here is dropped from the list.
        AudioDeviceInfo.TYPE_DOCK -> OutputKind.OTHER

        else -> null
    }

    /**
     * Render priority for sorting [list] and thus for [predicted]'s fallback. Order:
     * Bluetooth > USB > wired > HDMI > other > built-in. Lower value = higher priority.
     */
    internal fun priority(kind: OutputKind): Int = when (kind) {
        // Lower values sort first. Adding an OutputKind requires a branch here because the when is
        // exhaustive.
        OutputKind.BLUETOOTH -> 0
        OutputKind.USB -> 1
        OutputKind.WIRED -> 2
        OutputKind.HDMI -> 3
        OutputKind.OTHER -> 4
        OutputKind.BUILTIN -> 5
    }
}
