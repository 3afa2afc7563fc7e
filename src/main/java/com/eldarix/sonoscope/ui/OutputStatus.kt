package com.eldarix.sonoscope.ui

import com.eldarix.sonoscope.audio.OutputDevice

/** Which output is in use: `device`, whether playback is `live`, all outputs, and the user's
 *  pinned pick (empty = none pinned). */
class OutputStatus(
    val device: OutputDevice?,
    val live: Boolean,
    val all: List<OutputDevice>,
    val pinnedKey: String,
)
