package com.eldarix.sonoscope.audio

/**
 * Coarse input tier. Also drives the auto-select preference order.
 */
enum class MicKind { BUILTIN, USB, WIRED, BLUETOOTH, OTHER }
