package com.eldarix.sonoscope.data

/**
 * Every configurable stage of the measurement pipeline, each with a stable [key] used to persist
 * its settings.
 *
 * Declaration order is not the signal-flow order; use [signalFlowOrder] for that.
 */
enum class PipelineStage(val key: String) {
    /**
     * Keys name the prefs pipeline_mode_<key> and pipeline_params_<key>; changing one loses that
     * stage's settings.
     */
    LEVEL_CHECK("level_check"),
    LATENCY_PROBE("latency_probe"),
    SWEEP_LENGTH("sweep_length"),
    AVERAGING("averaging"),
    HUM_REMOVAL("hum_removal"),
    SMOOTHING("smoothing"),
    GATING("gating");

    /**
     * A new constant must also be added to signalFlowOrder.
     */
    companion object {
        /** Stages in signal-flow order: the latency probe comes before the level check. */
        val signalFlowOrder: List<PipelineStage> = listOf(
            LATENCY_PROBE,
            LEVEL_CHECK,
            SWEEP_LENGTH,
            AVERAGING,
            HUM_REMOVAL,
            SMOOTHING,
            GATING,
        )
    }
}
