package com.eldarix.sonoscope.dsp

/** Headline numbers from a measured frequency response. */
class ResponseSummary(
    val flatnessDb: Float,
    val bassExtensionHz: Float,
    val trebleExtensionHz: Float
)
