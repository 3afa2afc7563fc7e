package com.eldarix.sonoscope.ui.i18n

/** Calibration library UI strings. */
class CalLibStrings(
    val libraryTitle: String,
    val empty: String,
    val importAnother: String,
    val activeBadge: String,
    val useThis: String,
    val autoActiveFmt: String,
    val inactiveBoundFmt: String,
    val bind: String,
    val bindTitle: String,
    val bindNone: String,
    val bindHint: String,
    val boundToFmt: String,
    val micNotConnected: String,
    val rename: String,
    val renameTitle: String,
    val deleteTitle: String,
    val deleteConfirmFmt: String,
    val noneActive: String,
)
