/*
 * Builds two fixed Material 3 color schemes, a dark one from the shared palette and a light one
 * mostly from inline colors, and wraps content in MaterialTheme with the chosen scheme and the app
 * typography. Callers that pass no flag get the dark scheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * On-colors for primary and secondary reuse the background color, so text on accent fills is dark;
 * roles not set here keep the Material 3 dark defaults.
 */
private val OpenCodexDarkColorScheme = darkColorScheme(
    primary = AccentPrimary,
    onPrimary = DarkBackground,
    primaryContainer = DarkSurfaceVariant,
    onPrimaryContainer = TextPrimary,
    secondary = AccentSecondary,
    onSecondary = DarkBackground,
    background = DarkBackground,
    onBackground = TextPrimary,
    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    error = AccentRed,
    onError = TextPrimary,
    outline = DarkBorder,
)

private val OpenCodexLightColorScheme = lightColorScheme(
    primary = Color(0xFF0969DA),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDF4FF),
    onPrimaryContainer = Color(0xFF0969DA),
    secondary = Color(0xFF1F6FEB),
    onSecondary = Color.White,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightTextSecondary,
    error = Color(0xFFCF222E),
    onError = Color.White,
    outline = LightBorder,
)

@Composable
fun OpenCodexTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // The choice depends only on this parameter, never on the system dark-mode setting.
    val colorScheme = if (darkTheme) OpenCodexDarkColorScheme else OpenCodexLightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography,
        content = content
    )
}
