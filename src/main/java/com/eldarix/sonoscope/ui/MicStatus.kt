package com.eldarix.sonoscope.ui

import com.eldarix.sonoscope.audio.MicDevice

/** Which mic the app is listening to. `pinnedKey` is the user's explicit pick (empty = none pinned).
 *  `device` is the mic in use, `live` is whether capture is currently running, `all` lists the mics. */
class MicStatus(
    val device: MicDevice?,
    val live: Boolean,
    val all: List<MicDevice>,
    val pinnedKey: String,
) {
    /** An external mic that is available but not in use, while capture runs with nothing pinned. */
    val externalIdle: MicDevice?
        get() {
            if (!live) return null                                                // not listening
            if (pinnedKey.isNotEmpty()) return null                               // the user chose this mic — respect it
            val current = device
            if (current != null && current.isExternal) return null                // already on an external input
            return all.firstOrNull { it.isExternal }
        }
}
