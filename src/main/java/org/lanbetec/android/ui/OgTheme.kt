/*
 * Holds the list of selectable palettes, the two composition locals the Og* components read, and
 * OgTheme, which turns a palette, dark flag and style into an OgColors value. OgTheme copies those
 * colours into a material3 colour scheme, picks rounder shapes for MIUI, and provides the colours,
 * the style and a default content colour to its content. Outside OgTheme the locals fall back to
 * the first palette in light mode and the MD3 style.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

// ---------- Theme ----------

/** Ten palettes, shown in the settings in this order; the first is the default. */
val ogPalettes: List<OgPalette> = listOf(
    OgPalette("violet", "紫藤", 300.0, 0.16),
    OgPalette("blue", "海蓝", 255.0, 0.15),
    OgPalette("teal", "青碧", 195.0, 0.12),
    OgPalette("green", "松绿", 150.0, 0.14),
    OgPalette("olive", "抹茶", 120.0, 0.12),
    OgPalette("amber", "琥珀", 75.0, 0.15),
    OgPalette("orange", "橘橙", 50.0, 0.17),
    OgPalette("red", "朱红", 27.0, 0.19),
    OgPalette("pink", "樱粉", 350.0, 0.15),
    OgPalette("ink", "墨灰", 260.0, 0.02),
)

/** An unknown or blank id gives the first palette. */
fun ogPaletteOf(id: String): OgPalette = ogPalettes.firstOrNull { it.id == id } ?: ogPalettes.first()

/**
 * The default is used only when no OgTheme is above the caller. As a static local, a new value
 * recomposes the whole provided subtree instead of only the readers.
 */
val LocalOgColors = staticCompositionLocalOf { ogColorsOf(ogPalettes.first(), dark = false) }

/** The style the Og* components draw in: MD3 is tonal and bordered, MIUI flat with larger corners. */
val LocalOgStyle = staticCompositionLocalOf { OgStyle.MD3 }

/** Provides [LocalOgColors], [LocalOgStyle] and a MaterialTheme built from the same colours. */
@Composable
fun OgTheme(dark: Boolean, style: OgStyle, palette: OgPalette, content: @Composable () -> Unit) {
    // The colours are recomputed only when dark, style or palette changes; flat is true only for
    // the MIUI style.
    val c = remember(dark, style, palette) { ogColorsOf(palette, dark, flat = style == OgStyle.MIUI) }
    // Several material slots share one Og colour (outline and outlineVariant, surfaceContainer and
    // surfaceContainerHigh), so plain material3 components such as Switch or AlertDialog stay in
    // the palette.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = c.primary, onPrimary = c.onPrimary, primaryContainer = c.primaryContainer,
        onPrimaryContainer = c.onPrimaryContainer, secondary = c.secondary, tertiary = c.tertiary,
        background = c.bg, onBackground = c.onBg, surface = c.surface, onSurface = c.onSurface,
        surfaceVariant = c.surfaceHigh, onSurfaceVariant = c.muted, outline = c.outline, outlineVariant = c.outline,
        error = c.error, surfaceContainer = c.surfaceHigh, surfaceContainerHigh = c.surfaceHigh,
        surfaceContainerHighest = c.surfaceHighest, surfaceContainerLow = c.surface,
    )
    // MIUI gets larger corner radii from 14dp up to 32dp; MD3 keeps the material defaults.
    val shapes = if (style == OgStyle.MIUI) Shapes(
        small = RoundedCornerShape(14.dp), medium = RoundedCornerShape(20.dp),
        large = RoundedCornerShape(26.dp), extraLarge = RoundedCornerShape(32.dp),
    ) else Shapes()
    MaterialTheme(colorScheme = scheme, shapes = shapes) {
        // The content colour defaults to onBg, so bare Text and Icon composables match the
        // background without passing a colour.
        CompositionLocalProvider(
            LocalOgColors provides c,
            LocalOgStyle provides style,
            LocalContentColor provides c.onBg,
            content = content,
        )
    }
}
