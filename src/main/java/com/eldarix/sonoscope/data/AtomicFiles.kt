package com.eldarix.sonoscope.data

import java.io.File
import java.io.FileOutputStream

/**
 * Write [text] so a crash mid-write can't leave a truncated file at [this]. The text lands in a
 * sibling temp file first and only becomes visible via a rename.
 */
fun File.writeTextAtomic(text: String) {
    // The temp file sits beside the target so the rename stays within one directory.
    val tmp = File(parentFile, "$name.tmp")
    FileOutputStream(tmp).use {
        it.write(text.toByteArray())
        it.flush()
        // flush() only reaches the OS; sync so the data is on disk before the rename.
        it.fd.sync()
    }
    // The fallback write is not atomic.
    if (!tmp.renameTo(this)) {
        // Fall back to the direct write rather than losing the save outright.
        writeText(text)
        tmp.delete()
    }
}

/** Four random hex digits. */
fun randomSuffix(): String =
    (1..4).joinToString("") { "0123456789abcdef".random().toString() }
