package com.eldarix.sonoscope.ui.theme

import androidx.compose.ui.graphics.Color

/** Chart-specific colors not covered by the Material scheme. */
data class ChartColors(
    val surface: Color,
    val grid: Color,
    val axis: Color,
    val label: Color,
    val ink: Color,
    val series1: Color,
    val series2: Color,
    val series3: Color,
    val thd: Color,
)
