package com.eldarix.sonoscope.ui.i18n

/** Localized texts of the measurement pipeline and its stages. */
class PipelineStrings(
    val title: String,
    val flowLine: String,
    val allAuto: String,
    val modeAuto: String,
    val modeOn: String,
    val modeOff: String,
    val stageVipNote: String,
    val levelClippedTitle: String,
    val levelClippedText: String,
    val levelLowSnrTitle: String,
    val levelLowSnrText: String,
    val levelReportTitle: String,
    val levelReportText: String,
    val lowerVolumeBtn: String,
    val raiseVolumeBtn: String,
    val measureAnyway: String,
    val continueBtn: String,
    val tooQuiet: String,
    val fileNote: String,
    val autoResolvedFmt: String,
    val sweepProgressFmt: String,
    val snrLabel: String,
    val sweepCountFmt: String,
    val humDiagFmt: String,
    val humNoteFmt: String,
    val cachedSuffix: String,
    val latencyChangedNote: String,
    val probe: StageText,
    val levelCheck: StageText,
    val sweepLength: StageText,
    val averaging: StageText,
    val humRemoval: StageText,
    val smoothing: StageText,
    val gating: StageText,
)

/** Name and description of one pipeline stage. */
class StageText(val name: String, val desc: String)
