/*
 * Bundles a full set of theme colors as one immutable value, so variants come from copy and
 * compare by value.
 */
package org.lanbetec.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Secondary and tertiary sit after primary because a default can only read earlier parameters;
 * moving them above it would not compile.
 */
data class OgColors(
    val bg: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val surfaceHighest: Color,
    val onBg: Color,
    val onSurface: Color,
    val muted: Color,
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val outline: Color,
    val error: Color,
    val success: Color,

    // Both default to `primary` when not given.
    val secondary: Color = primary,
    val tertiary: Color = primary,
)
