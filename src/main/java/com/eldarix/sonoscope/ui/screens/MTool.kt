package com.eldarix.sonoscope.ui.screens

private enum class MTool { RESPONSE, RTA, GENERATOR, SPL, STEREO, CALIBRATION, MMM }
