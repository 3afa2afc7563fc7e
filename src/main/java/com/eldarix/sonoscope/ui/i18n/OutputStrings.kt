package com.eldarix.sonoscope.ui.i18n

/** Audio output route strings. */
class OutputStrings(
    val title: String,
    val none: String,
    val kindBuiltIn: String,
    val kindWired: String,
    val kindUsb: String,
    val kindBluetooth: String,
    val kindHdmi: String,
    val kindOther: String,
    val chooseTitle: String,
    val chooseHint: String,
)
