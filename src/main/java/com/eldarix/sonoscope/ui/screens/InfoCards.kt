/*
 * Two public wrappers that both delegate to one private card, which places a leading icon and
 * small body text on a full-width card. Only the icon and the container and content colours from
 * the Material scheme differ between them.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A note for the user, on a quiet card. */
@Composable
fun InfoCard(text: String) =
    NoteCard(text, Icons.Filled.Info, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)

/** A problem the user should know about, on an error-coloured card. */
@Composable
fun WarningCard(text: String) =
    NoteCard(text, Icons.Filled.Warning, MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)

/**
 * contentColor is passed to cardColors, so the icon and text inherit it without separate tint
 * settings.
 */
@Composable
private fun NoteCard(text: String, icon: ImageVector, container: Color, content: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = container, contentColor = content),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description keeps screen readers from announcing the icon, since the
            // text beside it carries the meaning.
            Icon(icon, null)
            Spacer(Modifier.width(10.dp))
            // bodySmall keeps the notes less prominent than the screen's main content.
            Text(text, style = MaterialTheme.typography.bodySmall)
        }
    }
}
