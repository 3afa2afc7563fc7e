package com.eldarix.sonoscope.data

/** Light metadata for one saved calibration. */
class CalibrationEntry(
    val id: String,
    val name: String,
    val micKey: String?,
    val micName: String?,
    val points: Int,
    val minHz: Float,
    val maxHz: Float,
    /** Sensitivity factor in dB for this calibration, if any. */
    val sensFactorDb: Float?,
)
