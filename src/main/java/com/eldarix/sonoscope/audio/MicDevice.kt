package com.eldarix.sonoscope.audio

/**
 * One entry in our curated microphone list: either a built-in mic or an
 * external input.
 */
class MicDevice(
    val id: Int,
    val kind: MicKind,
    val productName: String,
    val address: String = "",
    val slot: MicSlot? = null,
    val ordinal: Int = 1,
) {
    val isExternal: Boolean get() = kind != MicKind.BUILTIN

    val kindToken: String get() = kind.name.lowercase()

    /**
     * Identifies the device. Built-in keys carry the product name plus the
     * address (or the ordinal when the address is empty); external keys carry
     * ONLY (kind, model), so `id` and `address` changes don't alter them.
     */
    val key: String
        get() = if (isExternal) "$kindToken|$productName"
                else "builtin|$productName|${address.ifEmpty { "#$ordinal" }}"

    /**
     * `id` distinguishes live ENTRIES (two identical-model devices must not
     * dedup into one row); `key` identifies the DEVICE.
     */
    override fun equals(other: Any?): Boolean =
        other is MicDevice && other.id == id && other.key == key

    /**
     * Combines id and key, matching equals.
     */
    override fun hashCode(): Int = 31 * id + key.hashCode()
    override fun toString(): String = "MicDevice(#$id $key)"
}
