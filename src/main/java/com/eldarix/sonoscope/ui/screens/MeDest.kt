/*
 * Fixed set of three destinations; declaration order sets each ordinal.
 */
package com.eldarix.sonoscope.ui.screens

enum class MeDest { HUB, ACCOUNT, SETTINGS }
