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
