package com.eldarix.sonoscope.dsp

/**
 * Immutable analysis result. Only the core curve and summary values are required;
 * the remaining fields are optional and default to null, false or the default sample rate.
 */
data class AnalysisResult(
        val freqs: FloatArray,
        val magsDb: FloatArray,
        val thdFreqs: FloatArray,
        val thdPercent: FloatArray,
        val flatnessDb: Float,
        val bassExtensionHz: Float,
        val trebleExtensionHz: Float,
        val clipped: Boolean,
        val lowSignal: Boolean,
        val mode: String = "sweep",
        val sourceLabel: String? = null,
        val csdTimesMs: FloatArray? = null,
        val csdSlices: Array<FloatArray>? = null,
        val recording: FloatArray? = null,
        val sampleRate: Int = 48000,
        val calibrated: Boolean = false,
        val micLabel: String? = null,
        val micKind: String? = null,
        val coherence: FloatArray? = null,
        val excessPhaseDeg: FloatArray? = null,
        val groupDelayMs: FloatArray? = null,
        val rt60Seconds: Float? = null,
        val rt60Method: String? = null,
        val linkLatencyMs: Float? = null,
        val clockDriftPpm: Float? = null,
        val irPeakSample: Int? = null,
        val truncated: Boolean = false,
        val probeSnrDb: Float? = null,
        val sweepCount: Int? = null,
        val humDetected: Boolean? = null,
        val humFundamentalHz: Float? = null,
        val bandSnrDb: FloatArray? = null,
        val latencyFromCache: Boolean = false,
        val latencyMismatch: Boolean = false,
        val gatedCurve: FloatArray? = null,
        val gateMs: Float? = null,
        val gateValidHz: Float? = null
)
