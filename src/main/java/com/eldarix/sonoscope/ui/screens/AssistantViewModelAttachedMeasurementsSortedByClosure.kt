/*
 * Orders saved measurements oldest first by comparing their timestamps with compareValues.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.data.SavedMeasurement

class AssistantViewModelAttachedMeasurementsSortedByClosure : Comparator<SavedMeasurement> {
    override fun compare(a: SavedMeasurement, b: SavedMeasurement): Int = compareValues(a.timestamp, b.timestamp)
}
