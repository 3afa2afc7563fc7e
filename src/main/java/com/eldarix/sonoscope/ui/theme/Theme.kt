/*
 * Picks light or dark from a preference string, then gives the content both a Material color
 * scheme and a matching ChartColors set. On Android 12 and later the Material scheme comes from
 * the device's dynamic colors, but chart colors always come from the fixed palettes here. Charts
 * read them through LocalChartColors, which AppTheme provides to everything inside it.
 */
package com.eldarix.sonoscope.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Chart palette for the light theme, and the fallback for charts outside any AppTheme.
 */
private val LightChartColors = ChartColors(
    surface = Color(0xFFFCFCFB),
    grid = Color(0xFFE1E0D9),
    axis = Color(0xFFC3C2B7),
    label = Color(0xFF898781),
    ink = Color(0xFF0B0B0B),
    series1 = Color(0xFF2A78D6),
    series2 = Color(0xFFEB6834),
    series3 = Color(0xFF1BAF7A),
    thd = Color(0xFF4A3AA7),
)

private val DarkChartColors = ChartColors(
    surface = Color(0xFF1A1A19),
    grid = Color(0xFF2C2C2A),
    axis = Color(0xFF383835),
    label = Color(0xFF898781),
    ink = Color(0xFFFFFFFF),
    series1 = Color(0xFF3987E5),
    series2 = Color(0xFFD95926),
    series3 = Color(0xFF199E70),
    thd = Color(0xFF9085E9),
)

/**
 * A static local recomposes everything under the provider when its value changes, which fits a
 * value that only changes with the theme.
 */
val LocalChartColors = staticCompositionLocalOf { LightChartColors }

private val LightScheme = lightColorScheme(
    primary = Color(0xFF256ABF),
    onPrimary = Color.White,
    secondary = Color(0xFF52514E),
    background = Color(0xFFF9F9F7),
    surface = Color(0xFFF9F9F7),
)

private val DarkScheme = darkColorScheme(
    primary = Color(0xFF86B6EF),
    onPrimary = Color(0xFF0D366B),
    secondary = Color(0xFFC3C2B7),
    background = Color(0xFF141413),
    surface = Color(0xFF141413),
)

/** @param themePref "light" | "dark" | "system" (default) */
@Composable
fun AppTheme(themePref: String = "system", content: @Composable () -> Unit) {
    // Any value other than "dark" or "light", including a typo, follows the system setting.
    val dark = when (themePref) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    // Dynamic colors need API 31, so older devices get the fixed schemes.
    val scheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (dark) DarkScheme else LightScheme
    }
    // Chosen apart from the Material scheme, so charts keep fixed colors even with dynamic color
    // on.
    val chartColors = if (dark) DarkChartColors else LightChartColors
    CompositionLocalProvider(LocalChartColors provides chartColors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
