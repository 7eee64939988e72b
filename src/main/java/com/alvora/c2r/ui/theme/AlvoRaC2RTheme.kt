/*
 * Defines six Material 3 color schemes and a composable that picks one by a string id and applies
 * it through MaterialTheme. Five ids map to fixed schemes whatever the system mode is. Any other
 * id falls back to DarkColors or LightColors depending on darkTheme, which defaults to the system
 * dark-mode setting. The schemes are top-level vals, built once and shared by every call.
 */
package com.alvora.c2r.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * DarkColors is reached only through the fallback branch, when themeId matches no listed id and
 * darkTheme is true; roles not set here keep darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7DD3FC),
    onPrimary = Color(0xFF082F49),
    primaryContainer = Color(0xFF0C4A6E),
    onPrimaryContainer = Color(0xFFE0F2FE),
    secondary = Color(0xFF86EFAC),
    background = Color(0xFF07131F),
    surface = Color(0xFF0B1D2B),
    surfaceContainer = Color(0xFF102A3D),
    surfaceContainerHighest = Color(0xFF173B6A)
)

/**
 * LightColors serves two paths: the explicit "light" id and the fallback when darkTheme is false.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF075985),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBAE6FD),
    onPrimaryContainer = Color(0xFF082F49),
    secondary = Color(0xFF15803D),
    background = Color(0xFFF4F8FB),
    surface = Color.White,
    surfaceContainer = Color(0xFFE7EFF5),
    surfaceContainerHighest = Color(0xFFD9E7EF)
)

/**
 * Selected by themeId "dark" instead of DarkColors; unlike DarkColors it also sets onSurface and
 * onSurfaceVariant.
 */
private val LegacyDarkColors = darkColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF0C4A6E),
    onPrimaryContainer = Color(0xFFE0F2FE),
    secondary = Color(0xFF38BDF8),
    background = Color(0xFF020617),
    surface = Color(0xFF061527),
    onSurface = Color(0xFFE5F2FF),
    onSurfaceVariant = Color(0xFF9FB6D8),
    surfaceContainer = Color(0xFF0A2344),
    surfaceContainerHighest = Color(0xFF173B6A)
)

/**
 * Built on lightColorScheme, so roles left unset take the light defaults.
 */
private val SoftLedgerColors = lightColorScheme(
    primary = Color(0xFF268F85),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDF5F0),
    onPrimaryContainer = Color(0xFF0A5D56),
    secondary = Color(0xFF147D74),
    background = Color(0xFFF4F8FB),
    surface = Color.White,
    onSurface = Color(0xFF1F3440),
    onSurfaceVariant = Color(0xFF647780),
    surfaceContainer = Color(0xFFEEF7F5),
    surfaceContainerHighest = Color(0xFFDDF5F0)
)

// Color-blind aware themes: blue/orange and high contrast.
private val ColorBlindBlueOrangeColors = darkColorScheme(
    primary = Color(0xFF0072B2),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF004B78),
    onPrimaryContainer = Color(0xFFFFFBEB),
    secondary = Color(0xFFE69F00),
    background = Color(0xFF08111F),
    surface = Color(0xFF101827),
    onSurface = Color(0xFFFFFBEB),
    onSurfaceVariant = Color(0xFFD7C8A3),
    surfaceContainer = Color(0xFF1B2535),
    surfaceContainerHighest = Color(0xFF263447)
)

/**
 * Built on darkColorScheme with a black background and white onSurface.
 */
private val HighContrastColors = darkColorScheme(
    primary = Color(0xFF7C3AED),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF4C1D95),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFFFFD400),
    background = Color.Black,
    surface = Color(0xFF111111),
    onSurface = Color.White,
    onSurfaceVariant = Color(0xFFE5E7EB),
    surfaceContainer = Color(0xFF1F1F1F),
    surfaceContainerHighest = Color(0xFF303030)
)

/**
 * darkTheme matters only for ids outside the when; for example "sepia" gives DarkColors under
 * system dark mode and LightColors otherwise.
 */
@Composable
fun AlvoRaC2RTheme(
    themeId: String = "dark",
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Matching is exact and case-sensitive, so "Light" falls through to the else branch.
    val colors = when (themeId) {
        "light" -> LightColors
        "dark" -> LegacyDarkColors
        "soft_ledger" -> SoftLedgerColors
        "cb_blue_orange" -> ColorBlindBlueOrangeColors
        "cb_contrast" -> HighContrastColors
        else -> if (darkTheme) DarkColors else LightColors
    }
    // Only colorScheme is passed, so typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(colorScheme = colors, content = content)
}
