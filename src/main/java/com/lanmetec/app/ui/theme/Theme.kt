/*
 * Declares the app's named colours and a Material 3 dark colour scheme built from them.
 * LanmeTecTheme installs that scheme for its content, so screens get slate surfaces, an indigo
 * primary and a red error colour through MaterialTheme. Screens also import the raw constants
 * directly for status tints and muted text.
 */
package com.lanmetec.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark slate palette with indigo as the accent colour.
val darkSlate900 = Color(0xFF0F172A)
val darkSlate800 = Color(0xFF1E293B)
val darkSlate700 = Color(0xFF334155)
val indigo500 = Color(0xFF6366F1)
val purple500 = Color(0xFFA855F7)
val emerald500 = Color(0xFF10B981)
val red500 = Color(0xFFEF4444)
val yellow500 = Color(0xFFEAB308)
val textSecondary = Color(0xFFCBD5E1)
val textMuted = Color(0xFF94A3B8)

/**
 * Any colour role not set here keeps the default value from darkColorScheme.
 */
private val colors = darkColorScheme(
    primary = indigo500,
    onPrimary = Color.White,
    secondary = purple500,
    background = darkSlate900,
    onBackground = Color.White,
    surface = darkSlate800,
    onSurface = Color.White,
    onSurfaceVariant = textSecondary,
    error = red500,
)

@Composable
fun LanmeTecTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}

/** Translucent fill and hairline border of the glass cards. */
val glassBg = Color.White.copy(alpha = 0.06f)
val Border = Color.White.copy(alpha = 0.12f)
