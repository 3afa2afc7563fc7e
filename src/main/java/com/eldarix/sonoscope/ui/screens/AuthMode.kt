package com.eldarix.sonoscope.ui.screens

private enum class AuthMode { LOGIN, REGISTER, RECOVER }
