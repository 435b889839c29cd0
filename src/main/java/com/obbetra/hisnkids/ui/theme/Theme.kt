/*
 * Defines a dark and a light Material 3 colour scheme plus one rounded shape set, and
 * HisnKidsTheme wraps its content in MaterialTheme, choosing the scheme from the darkTheme flag.
 * The shapes are the same in both modes.
 */
package com.obbetra.hisnkids.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Colour roles not named here keep the darkColorScheme defaults. Each on-colour is meant for text
 * and icons drawn over its matching role.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFB9A2FF),
    onPrimary = Color(0xFF2B0F73),
    primaryContainer = Color(0xFF4A2DB5),
    onPrimaryContainer = Color(0xFFEADFFF),
    secondary = Color(0xFFFF9A8F),
    onSecondary = Color(0xFF5A1209),
    secondaryContainer = Color(0xFF7A2E24),
    onSecondaryContainer = Color(0xFFFFDAD6),
    tertiary = Color(0xFF6EE7A0),
    onTertiary = Color(0xFF00391C),
    background = Color(0xFF14123A),
    onBackground = Color(0xFFE8E6FF),
    surface = Color(0xFF211E52),
    onSurface = Color(0xFFE8E6FF),
    surfaceVariant = Color(0xFF2E2A6B),
    onSurfaceVariant = Color(0xFFCFCBF5),
)

/**
 * The secondary colour here is the same value as KidsPalette.Coral.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF7B4DFF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE4DAFF),
    onPrimaryContainer = Color(0xFF2B0F73),
    secondary = Color(0xFFFF6F61),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDAD6),
    onSecondaryContainer = Color(0xFF5A1209),
    tertiary = Color(0xFF22B573),
    onTertiary = Color.White,
    background = Color(0xFFEAF7FF),
    onBackground = Color(0xFF2B2250),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF2B2250),
    surfaceVariant = Color(0xFFFFF1C9),
    onSurfaceVariant = Color(0xFF5B4B7A),
)

/**
 * Corner radii grow by size step, from 10dp up to 40dp.
 */
private val KidsShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(24.dp),
    large = RoundedCornerShape(32.dp),
    extraLarge = RoundedCornerShape(40.dp),
)

/**
 * The default reads the system setting during composition, so a change in system theme recomposes
 * with the other scheme. Passing a fixed value forces one scheme.
 */
@Composable
fun HisnKidsTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // No typography is passed, so MaterialTheme's default typography applies.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        shapes = KidsShapes,
        content = content,
    )
}
