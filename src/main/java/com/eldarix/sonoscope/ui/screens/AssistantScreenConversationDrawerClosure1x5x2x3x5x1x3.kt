package com.eldarix.sonoscope.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.eldarix.sonoscope.ui.i18n.AppStrings

internal fun AssistantScreenConversationDrawerClosure1x5x2x3x5x1x3(s: AppStrings): @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete,
        contentDescription = s.delete,
        tint = MaterialTheme.colorScheme.secondary
    )
}
