/*
 * Builds the drawer's delete icon as a composable lambda. The icon carries the localized delete
 * text as its content description and uses the theme's secondary tint.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.eldarix.sonoscope.ui.i18n.AppStrings

internal fun AssistantScreenConversationDrawerDeleteIconClosure(s: AppStrings): @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete,
        contentDescription = s.delete,
        tint = MaterialTheme.colorScheme.secondary
    )
}
