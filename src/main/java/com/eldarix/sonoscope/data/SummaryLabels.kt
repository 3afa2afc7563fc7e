package com.eldarix.sonoscope.data

/** Localised texts that [SummaryExporter] prints around an exported summary. */
class SummaryLabels(
    val defaultTitle: String,
    val watermark: String,
    val appendixTitle: String,
    val brandLine: String,
    val kicker: String,
    val metaLine: String,
)
