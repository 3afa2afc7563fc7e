package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.RefCalibration
import kotlinx.coroutines.CoroutineScope

/** Renders the calibration as file text and imports it bound to the
 *  target, then publishes the saved profile's name. */
internal class RefCalViewModelSaveClosure(
    private val derived: RefCalibration.Result, private val refName: String,
    private val targetName: String, private val model: RefCalViewModel,
    private val name: String, private val key: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val imported = model.calStore.importBound(
            name, RefCalibration.toFileText(derived, refName, targetName),
            key, targetName)
        // A null result from importBound sets savedName to null, so an earlier profile's name
        // never stays published afterwards.
        model.savedName.value = imported?.name
    }
}
