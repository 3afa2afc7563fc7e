package com.eldarix.sonoscope.ui

/** A block-level markdown element. */
sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class Bullet(val marker: String, val text: String, val indent: Int) : MdBlock
    data class Quote(val text: String) : MdBlock
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock {
        /** Column widths from the widest cell (header included) in each column, clamped to 56..260. */
        fun columnWidths(): List<Int> = header.indices.map { i ->
            val w = (listOf(header[i]) + rows.mapNotNull { it.getOrNull(i) }).maxOf { visualWidth(it) }
            (16 + w * 8).coerceIn(56, 260)
        }
    }
    data class Code(val lang: String, val lines: List<String>) : MdBlock
    data object Rule : MdBlock
}

/** Width of [s] in character cells: East Asian wide and fullwidth characters take two, the rest one. */
fun visualWidth(s: String): Int = s.codePoints().toArray().sumOf { cp ->
    val wide = cp in 0x1100..0x115F || cp in 0x2E80..0xA4CF || cp in 0xAC00..0xD7A3 || cp in 0xF900..0xFAFF ||
        cp in 0xFE30..0xFE4F || cp in 0xFF00..0xFF60 || cp in 0xFFE0..0xFFE6 || cp in 0x1F300..0x1FAFF || cp in 0x20000..0x3FFFD
    if (wide) 2 else 1
}
