package com.eldarix.sonoscope.data

/**
 * A stored measurement result. Every field from projectId on defaults to null or false and may be
 * omitted. This is a plain class, not a data class, so equality is by identity and there is no
 * copy().
 */
class SavedMeasurement(
    val id: String,
    val name: String,
    val timestamp: Long,
    val freqs: FloatArray,
    val magsDb: FloatArray,
    val thdFreqs: FloatArray,
    val thdPercent: FloatArray,
    val flatnessDb: Float,
    val bassExtensionHz: Float,
    val trebleExtensionHz: Float,
    val projectId: String? = null,  // grouping into a project, or null = unfiled
    val mode: String? = null,
    val sourceLabel: String? = null,
    val calibrated: Boolean = false,
    val csdTimesMs: FloatArray? = null,                  // time (ms) for each CSD slice
    val csdSlices: Array<FloatArray>? = null,            // magnitude per slice × freq bin
    val coherence: FloatArray? = null,
    val excessPhaseDeg: FloatArray? = null,
    val groupDelayMs: FloatArray? = null,
    val rt60Seconds: Float? = null,
    val rt60Method: String? = null,
    val linkLatencyMs: Float? = null,
    val clockDriftPpm: Float? = null,
    val probeSnrDb: Float? = null,
    val sweepCount: Int? = null,                         // how many sweeps were averaged into this measurement
    val humDetected: Boolean? = null,
    val humFundamentalHz: Float? = null,
    // Time-gated magnitude trace per displayed-freq bin, or null if not captured.
    val gatedCurve: FloatArray? = null,
    val gateMs: Float? = null,            // the gating window, ms
    val gateValidHz: Float? = null,
    // The mic profile applied when this was measured, or null if none.
    val micLabel: String? = null,
    val micKind: String? = null,
)
