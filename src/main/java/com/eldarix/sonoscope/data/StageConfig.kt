package com.eldarix.sonoscope.data

/** One pipeline stage's persisted configuration: its [mode] and its string parameters. */
data class StageConfig(
    val mode: StageMode = StageMode.AUTO,
    val params: Map<String, String> = emptyMap(),
)
