package com.eldarix.sonoscope.audio

/**
 * Coarse category of a physically-connected audio output — see
 * [OutputDevices.classify] for the exact type -> kind mapping and
 * [OutputDevices.priority] for the ordering between kinds.
 */
enum class OutputKind {
    /**
     * Declaration order has no effect on sorting; the priority function sets the order.
     */
    BUILTIN, WIRED, USB, BLUETOOTH, HDMI, OTHER
}
