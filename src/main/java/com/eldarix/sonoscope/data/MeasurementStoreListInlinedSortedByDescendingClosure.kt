package com.eldarix.sonoscope.data

/** Orders saved measurements newest first. */
class MeasurementStoreListInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as SavedMeasurement).timestamp, (a as SavedMeasurement).timestamp)
}
