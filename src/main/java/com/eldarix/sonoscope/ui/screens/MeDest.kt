package com.eldarix.sonoscope.ui.screens

private enum class MeDest { HUB, ACCOUNT, SETTINGS }
