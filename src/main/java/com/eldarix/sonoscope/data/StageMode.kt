package com.eldarix.sonoscope.data

/** How a pipeline stage runs: decided automatically, always on, or skipped. */
enum class StageMode { AUTO, ON, OFF }
