package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// OpenCodex Dark Theme Palette
val DarkBackground = Color(0xFF121212)        // Deep dark background
/**
 * Values are 0xAARRGGBB; the leading FF makes every color fully opaque.
 */
val DarkEditorBackground = Color(0xFF10151D)  // Editor dark background
val DarkSurface = Color(0xFF1B1B1B)           // Card surface
val DarkSurfaceVariant = Color(0xFF24272E)    // Elevated surface
val DarkBorder = Color(0xFF30363D)            // Subtle border
val AccentPrimary = Color(0xFF7C9DFF)         // Soft blue accent
val AccentSecondary = Color(0xFF58A6FF)       // Blue accent
val AccentCyan = Color(0xFF39D5FF)            // Cyan
val AccentGreen = Color(0xFF3FB950)           // Green
val AccentOrange = Color(0xFFFFA657)          // Warm orange
val AccentRed = Color(0xFFF85149)             // Soft red for errors
val TextPrimary = Color(0xFFFFFFFF)           // Primary text
val TextSecondary = Color(0xFFA0A0A0)         // Secondary text
val TextMuted = Color(0xFF6E7681)             // Muted text

// Syntax Highlighting Colors
val SyntaxKeyword = Color(0xFFFF7B72)         // Keywords (coral red)
val SyntaxType = Color(0xFF79C0FF)            // Types (blue)
val SyntaxString = Color(0xFFA5D6FF)         // Strings (light blue)
val SyntaxComment = Color(0xFF8B949E)         // Comments (muted)
/**
 * Numbers and functions share one value, so both get the same color in highlighted code.
 */
val SyntaxNumber = Color(0xFFD2A8FF)          // Numbers (lavender)
val SyntaxFunction = Color(0xFFD2A8FF)        // Functions (lavender)
val SyntaxAttribute = Color(0xFF7EE787)       // Attributes/annotations
/**
 * Same value as SyntaxType, so operators and types share a color.
 */
val SyntaxOperator = Color(0xFF79C0FF)       // Operators

// Light variants
val LightBackground = Color(0xFFF6F8FA)
/**
 * Editor background and surface are both pure white.
 */
val LightEditorBackground = Color(0xFFFFFFFF)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF0F2F5)
val LightBorder = Color(0xFFD0D7DE)
val LightTextPrimary = Color(0xFF1F2328)
val LightTextSecondary = Color(0xFF57606A)

val AccentPink = Color(0xFFFF5277)            // Pink accent
val AccentPurple = Color(0xFF8A63D2)          // Purple accent
