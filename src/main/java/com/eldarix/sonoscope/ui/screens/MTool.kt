/*
 * Fixed set of tool identifiers; declaration order sets each ordinal.
 */
package com.eldarix.sonoscope.ui.screens

enum class MTool { RESPONSE, RTA, GENERATOR, SPL, STEREO, CALIBRATION, MMM }
