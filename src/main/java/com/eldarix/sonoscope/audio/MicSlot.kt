package com.eldarix.sonoscope.audio

/**
 * Positional built-in MIC slot, derived from keywords in `MicrophoneInfo.getAddress()`
 * or, for `BOTTOM` / `TOP`, from the microphones' reported vertical `position`
 * (lower MIC = `BOTTOM`, upper MIC = `TOP`).
 */
enum class MicSlot { BOTTOM, TOP, BACK, FRONT }
