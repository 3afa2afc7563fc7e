/*
 * A suspend function object that, when run, derives a reference calibration from two captured
 * spectra.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.RefCalibration
import kotlinx.coroutines.CoroutineScope

/** Derivation using the reference mic's sensitivity factor,
 *  resolved at call time. */
internal class RefCalViewModelFinishDerivedClosure(
    private val ref: FloatArray, private val targetSpectrum: FloatArray,
    private val model: RefCalViewModel,
) : suspend (CoroutineScope) -> RefCalibration.Result {
    override suspend fun invoke(scope: CoroutineScope): RefCalibration.Result {
        // The reference key is read at invoke time, so a selection made after construction still
        // applies; an unresolved key passes a null sensitivity factor.
        val refProfile = model.calStore.resolve(model.referenceKey.value)
        return RefCalibration.derive(ref, targetSpectrum, refProfile?.sensFactorDb)
    }
}
