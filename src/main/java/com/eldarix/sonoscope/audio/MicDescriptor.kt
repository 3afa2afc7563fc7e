package com.eldarix.sonoscope.audio

/**
 * Descriptor for a resolved mic — `label (kind)`, or just the kind when the label is
 * empty. `null` for a null kind.
 *
 * Commas and line breaks in the label become spaces; the label is then trimmed and
 * capped at 40 characters.
 */
fun micDescriptor(micLabel: String?, micKind: String?): String? {
    if (micKind == null) return null
    // take(40) applies after trimming, so leading spaces do not use up the 40 characters.
    val label = micLabel
        ?.replace(Regex("[,\\r\\n]"), " ")
        ?.trim()
        ?.take(40)
    // A label that is empty after cleaning, for example only commas, falls back to the bare kind.
    return if (label.isNullOrEmpty()) micKind else "$label ($micKind)"
}
