package com.eldarix.sonoscope.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class AcousticsPanelLambda0(
    private val values: FloatArray,
    private val levels: FloatArray,
    private val spectrum: FloatArray,
    private val threshold: Float?,
    private val title: String?,
    private val enabled: Boolean,
    private val onAction: (() -> Unit)?,
    private val key: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        acousticsPanel(
            values,
            levels,
            spectrum,
            threshold,
            title,
            enabled,
            onAction,
            composer,
            updateChangedFlags(key or 1)
        )
    }
}
