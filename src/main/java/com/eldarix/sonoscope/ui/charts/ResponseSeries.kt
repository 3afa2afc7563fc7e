/*
 * Holds one labelled, coloured series of dB magnitudes against frequencies.
 */
package com.eldarix.sonoscope.ui.charts

import androidx.compose.ui.graphics.Color

class ResponseSeries(
    val label: String,
    val color: Color,
    val freqs: FloatArray,
    val magsDb: FloatArray,
)
