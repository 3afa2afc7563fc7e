/*
 * Compares timestamps in reverse; equal timestamps compare as equal, so stable sorts keep their
 * order.
 */
package com.eldarix.sonoscope.data

/** Orders saved measurements newest first. */
class MeasurementStoreListSortedByDescendingClosure : Comparator<SavedMeasurement> {
    override fun compare(a: SavedMeasurement, b: SavedMeasurement): Int =
        compareValues(b.timestamp, a.timestamp)
}
