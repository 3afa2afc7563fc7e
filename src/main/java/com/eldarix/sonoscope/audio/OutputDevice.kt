package com.eldarix.sonoscope.audio

/**
 * One available output device. [id] is the framework device id; [key] is a stable
 * identity built from the kind and [productName], falling back to [address] and then
 * [ordinal] when those are empty.
 */
class OutputDevice(
    val id: Int,
    val kind: OutputKind,
    val productName: String,
    val address: String = "",
    val ordinal: Int = 1,
) {
    /** True for anything but the built-in output. */
    val isExternal: Boolean get() = kind != OutputKind.BUILTIN

    val kindToken: String get() = kind.name.lowercase()

    /** Stable identity: `builtin`, else kind plus the product name, address or ordinal,
     *  whichever comes first non-empty. */
    val key: String get() = when {
        // Every built-in output shares one key whatever its id.
        kind == OutputKind.BUILTIN -> "builtin"
        // The product name outranks the address, so two identical products of one kind share a
        // key.
        productName.isNotEmpty() -> "$kindToken|$productName"
        address.isNotEmpty() -> "$kindToken|@$address"
        else -> "$kindToken|#$ordinal"
    }

    /**
     * Equality needs both id and key, so a device reconnected under a new id is unequal despite an
     * equal key.
     */
    override fun equals(other: Any?) =
        other is OutputDevice && other.id == id && other.key == key

    override fun hashCode() = 31 * id + key.hashCode()
    override fun toString() = "OutputDevice(#$id $key)"
}
