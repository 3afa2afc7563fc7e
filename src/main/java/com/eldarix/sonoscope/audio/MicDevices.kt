package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MicrophoneInfo
import android.os.Build
import com.eldarix.sonoscope.data.SettingsStore

/** Enumerates and resolves the microphone inputs available for selection. */
object MicDevices {

    /** Coordinates at or below this value mark an unknown microphone position. */
    private const val POSITION_SENTINEL = -1e30f

    /** Input devices in preference order. */
    fun list(context: Context): List<MicDevice> = enumerate(context).map { (_, d) -> d }

    /** Enumerate the devices together with their backing `AudioDeviceInfo`s. */
    private fun enumerate(context: Context): List<Pair<AudioDeviceInfo, MicDevice>> {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val slots = builtinSlots(am)
        val counters = HashMap<MicKind, Int>()
        // distinctBy keeps the first entry per id. sortedBy is stable, so devices of one kind keep
        // the framework's order, and that order fixes their ordinals.
        return am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .mapNotNull { d -> classify(d.type)?.let { d to it } }
            .distinctBy { (d) -> d.id }
            .sortedBy { (_, k) -> priority(k) }
            .map { (d, k) ->
                val productName = d.productName?.toString()?.trim().orEmpty()
                // Raw routing address; usually empty for built-in mics.
                val address = addressOf(d)
                // Slot derived only for built-in mics.
                val slot = if (k == MicKind.BUILTIN) slots[d.id] else null
                // Running count per kind, used as the duplicate ordinal.
                counters.merge(k, 1) { a, b -> a + b }
                // merge has just stored a count for k, so the !! cannot fail. Ordinals start at 1
                // per kind and follow the sorted order.
                d to MicDevice(d.id, k, productName, address, slot, counters[k]!!)
            }
    }

    /**
     * The input device a recording would pick: the pinned one when it is present,
     * otherwise the first listed device.
     */
    fun predicted(context: Context): MicDevice? {
        val all = list(context)
        val pinned = pinnedKey(context)
        // If the pinned device is absent, this falls back to the top-priority device, so a USB
        // input wins over the built-in one.
        return all.firstOrNull { it.key == pinned } ?: all.firstOrNull()
    }

    /**
     * Key of the input in use — prefers the live `AudioIo.activeInput`,
     * falls back to the predicted input device. `null` only when no input device is enumerable at all.
     */
    fun currentKey(context: Context): String? =
        AudioIo.activeInput.value?.key ?: predicted(context)?.key

    /** Persisted preferred-input key (empty = auto). */
    fun pinnedKey(context: Context): String = SettingsStore.get(context).preferredMicKey.value

    /** Resolve the persisted preference to a real input device, or `null` when unpinned or unplugged. */
    fun pinnedInfo(context: Context): AudioDeviceInfo? {
        val k = pinnedKey(context)
        if (k.isEmpty()) return null
        // Each call queries the devices again, so an unplugged device yields null here.
        return enumerate(context).firstOrNull { it.second.key == k }?.first
    }

    /** Look up the live `AudioDeviceInfo` for a given key. */
    fun infoFor(context: Context, key: String): AudioDeviceInfo? =
        enumerate(context).firstOrNull { it.second.key == key }?.first

    /** Wrap an `AudioDeviceInfo` into a `MicDevice` without slot or duplicate ordinal. */
    fun of(info: AudioDeviceInfo, kind: MicKind = classify(info.type) ?: MicKind.OTHER): MicDevice =
        MicDevice(
            id = info.id,
            kind = kind,
            productName = info.productName?.toString()?.trim().orEmpty(),
            address = addressOf(info),
        )

    /**
     * Resolve a device against the current enumeration to pick up its live slot and
     * duplicate ordinal; falls back to a plain [of] when it is no longer listed or
     * enumeration fails.
     */
    fun resolve(context: Context, info: AudioDeviceInfo): MicDevice =
        runCatching { enumerate(context).firstOrNull { (d, _) -> d.id == info.id }?.second }
            .getOrNull()
            ?: of(info)

    /** Best-effort routing identifier (API 28+); empty for built-in MICs on most phones. */
    private fun addressOf(d: AudioDeviceInfo): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) d.address?.trim().orEmpty() else ""

    /**
     * Positional roles of the built-in microphones, keyed by microphone id, taken from
     * their addresses and, failing that, from their reported vertical positions.
     * Microphones with no derivable role are absent; empty below API 28.
     */
    private fun builtinSlots(am: AudioManager): Map<Int, MicSlot> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return emptyMap()
        // getMicrophones can throw IOException; a failure is treated like having no microphones.
        val builtinMics = runCatching { am.microphones }.getOrNull()
            .orEmpty()
            .filter { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        if (builtinMics.isEmpty()) return emptyMap()

        val roles = HashMap<Int, MicSlot>()

        // 1) Address-derived roles first; position is only a fallback.
        for (m in builtinMics) {
            val fromAddr = slotFromAddress(m.address.orEmpty())
            // putIfAbsent keeps the first address-derived role when an id repeats.
            if (fromAddr != null) roles.putIfAbsent(m.id, fromAddr)
        }

        // 2) Position fallback ONLY for built-in MICs whose address derived nothing.
        val unplacedIds = builtinMics.filterNot { roles.containsKey(it.id) }.map { it.id }.distinct()
        if (unplacedIds.isEmpty()) return roles

        // Placed microphones stay in this set, so an unplaced one gets a role only when it is
        // itself the lowest or highest. Each id takes its lowest y.
        val ys = builtinMics.mapNotNull { mic ->
            val p = runCatching { mic.position }.getOrNull() ?: return@mapNotNull null
            // A single unknown coordinate drops the microphone from the height comparison.
            if (p.x <= POSITION_SENTINEL || p.y <= POSITION_SENTINEL || p.z <= POSITION_SENTINEL) null
            else mic.id to p.y
        }.groupBy({ it.first }) { it.second }.mapValues { it.value.min() }
        // At least two distinct microphones are needed to tell bottom from top.
        if (ys.size < 2) return roles
        val bottomId = ys.minByOrNull { it.value }?.key ?: return roles
        val topId = ys.maxByOrNull { it.value }?.key ?: return roles
        // Heights under 0.01 apart count as level and assign nothing; for example, y values of
        // 0.005 and 0.012 differ by only 0.007.
        if (ys[topId]!! - ys[bottomId]!! < 0.01f) return roles
        // Only unplaced ids are written, so an address-derived role is never overwritten.
        if (bottomId in unplacedIds) roles[bottomId] = MicSlot.BOTTOM
        if (topId in unplacedIds) roles[topId] = MicSlot.TOP
        return roles
    }

    /**
     * Derive a `MicSlot` from keywords in a `MicrophoneInfo.getAddress()` string:
     * bottom, top, back/rear, front.
     */
    private fun slotFromAddress(address: String): MicSlot? {
        // Substring match where the first hit wins, so an address containing both "bottom" and
        // "top" maps to BOTTOM.
        val a = address.lowercase()
        return when {
            "bottom" in a -> MicSlot.BOTTOM
            "top" in a -> MicSlot.TOP
            "back" in a || "rear" in a -> MicSlot.BACK
            "front" in a -> MicSlot.FRONT
            else -> null
        }
    }

    /** Map a framework device type to a tier; `null` for unsupported types. */
    private fun classify(type: Int): MicKind? = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> MicKind.BUILTIN
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> MicKind.USB
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> MicKind.WIRED
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> MicKind.BLUETOOTH
        else -> null
    }

    /**
     * Lower values sort first. Bluetooth ranks even after OTHER, which classify never yields.
     */
    internal fun priority(k: MicKind) = when (k) {
        MicKind.USB -> 0
        MicKind.WIRED -> 1
        MicKind.BUILTIN -> 2
        MicKind.OTHER -> 3
        MicKind.BLUETOOTH -> 4
    }
}
