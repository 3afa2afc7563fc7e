package com.eldarix.sonoscope.ui.i18n

/** Onboarding-wizard chrome + the ordered question list for one locale. */
class WizardStrings(
    val intro: String,
    val introBody: String,
    val skipAll: String,
    val back: String,
    val next: String,
    val customLabel: String,
    val summaryTitle: String,
    val summaryPrefix: String,
    val summaryClosing: String,
    val sendSetup: String,
    val notFilled: String,
    val questions: List<WizardQuestion>,
)

/** One wizard question: its title, the preset answers to pick from, and the hint of the free-text field. */
class WizardQuestion(val title: String, val options: List<String>, val customHint: String)
