/*
 * Wraps three fixed values as a suspend function of a CoroutineScope that returns
 * SignalGenerator.expSweep built from them; the scope argument itself is never used.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.SignalGenerator
import kotlinx.coroutines.CoroutineScope

/**
 * 生成指数扫频：[fs] 采样率、[resolvedSec] 秒、幅度 [amp]，其余参数取默认值。
 */
internal class MeasureViewModelRunSweepSweepClosure(
    private val fs: Int,
    private val resolvedSec: Int,
    private val amp: Float,
) : suspend (CoroutineScope) -> SignalGenerator.Sweep {
    override suspend fun invoke(scope: CoroutineScope): SignalGenerator.Sweep =
        SignalGenerator.expSweep(sampleRate = fs, durationSec = resolvedSec.toDouble(), amplitude = amp)
}
