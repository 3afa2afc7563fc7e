package com.eldarix.sonoscope.ui.i18n

/** Microphone UI strings. */
class MicStrings(
    val title: String,
    val none: String,
    val inUse: String,
    val kindBuiltIn: String,
    val kindUsb: String,
    val kindWired: String,
    val kindBluetooth: String,
    val kindOther: String,
    val slotBottom: String,
    val slotTop: String,
    val slotBack: String,
    val slotFront: String,
    /** Format for a numbered built-in microphone label. */
    val builtinNumberedFmt: String,
    val change: String,
    val chooseTitle: String,
    val autoOption: String,
    val autoResolvedFmt: String,
    val pinnedBadge: String,
    val chooseHint: String,
    val calAppliedFmt: String,
    val externalIdleFmt: String,
    val externalIdleShortFmt: String,
    val externalNoCal: String,
    val calOnBuiltIn: String,
    val alsoConnectedFmt: String,
    val capturedWithFmt: String,
)
