/*
 * Two explanation dialogs, for input clipping and for mains hum. Both fill a shared private
 * AlertDialog with localized strings, and each has a single close button that calls the caller's
 * onDismiss.
 */
package com.eldarix.sonoscope.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.eldarix.sonoscope.ui.i18n.LocalStrings

/** Explains input clipping. */
@Composable
fun ClipInfoDialog(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    InfoDialog(s.ext.clipExplainTitle, s.ext.clipExplainBody, s.close, onDismiss)
}

/** Explains the mains hum found at [hz]. */
@Composable
fun HumInfoDialog(hz: Int, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    // humExplainFmt is a format string; the detected hum frequency in whole hertz is substituted
    // into it.
    InfoDialog(s.ext.humExplainTitle, s.ext.humExplainFmt.format(hz), s.close, onDismiss)
}

/**
 * Shared by both dialogs. Tapping outside and pressing close both call onDismiss.
 */
@Composable
private fun InfoDialog(title: String, body: String, close: String, onDismiss: () -> Unit) {
    // The body sits in a vertical scroll so long localized explanations stay readable.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(close) } },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(body) } },
    )
}
