package com.eldarix.sonoscope.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** One tool of the Measure page: its icon, title, subtitle and help text; [isNav] tools open a page of their own. */
class ToolDef(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val help: String,
    val isNav: Boolean = false,
)
