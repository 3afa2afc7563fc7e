/*
 * Draws a screen's title block and, when help text is given, a help icon that opens a scrollable
 * dialog. The open or closed state is kept inside the header itself, so callers only pass strings.
 */
package com.eldarix.sonoscope.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.eldarix.sonoscope.ui.i18n.LocalStrings

/** A screen's title and subtitle; with [helpText], a help button that shows it in a dialog. */
@Composable
fun ScreenHeader(title: String, subtitle: String, helpText: String? = null) {
    val s = LocalStrings.current
    // rememberSaveable keeps the help dialog open across configuration changes such as rotation.
    var helpOpen by rememberSaveable { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take the remaining width, so long titles wrap instead of
        // pushing the help button off screen.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
        }
        if (helpText != null) {
            // The screen title serves as the button's content description.
            IconButton(onClick = { helpOpen = true }) { Icon(Icons.AutoMirrored.Filled.HelpOutline, title) }
        }
    }
    // helpText is checked again because helpOpen can stay true after a recomposition passes null.
    // The check also lets helpText be used as a non-null String below.
    if (helpOpen && helpText != null) {
        // The body scrolls, so long help texts still fit on small screens.
        AlertDialog(
            onDismissRequest = { helpOpen = false },
            confirmButton = { TextButton(onClick = { helpOpen = false }) { Text(s.close) } },
            title = { Text(title) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(helpText, style = MaterialTheme.typography.bodyMedium) } },
        )
    }
}
