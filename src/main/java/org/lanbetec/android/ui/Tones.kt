package org.lanbetec.android.ui

import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Synthesizes palette colors at a requested tone from one accent [hue] and a chroma. Each role
 * is a constant hue + chroma recipe passed to [tone].
 */
private class Tones(private val hue: Double, chroma: Double) {
    // The accent chroma is clamped to at most 0.22.
    private val chroma = chroma.coerceIn(0.0, 0.22)
    // Primary uses the full chroma; secondary is a muted accent (chroma × 0.4); tertiary shifts the
    // hue by 60° at 0.75 of the chroma; neutrals carry only a slight tint of the accent hue.
    fun p(t: Double) = tone(hue, chroma, t)
    fun s(t: Double) = tone(hue, chroma * 0.4, t)
    /**
     * The shifted hue wraps within 0–360, e.g. hue 330 gives 30.
     */
    fun t(t: Double) = tone((hue + 60.0) % 360.0, chroma * 0.75, t)
    /**
     * At the maximum chroma 0.22 this gives 0.0055 + 0.0066 = 0.0121.
     */
    fun n(t: Double) = tone(hue, 0.0055 + chroma * 0.03, t)
    /**
     * At chroma 0.22 this gives 0.0095 + 0.0154 = 0.0249.
     */
    fun nv(t: Double) = tone(hue, 0.0095 + chroma * 0.07, t)
    // The error role is a fixed red (hue 27°, chroma 0.165), independent of the accent.
    fun e(t: Double) = tone(ERROR_HUE, ERROR_CHROMA, t)

    private companion object {
        const val ERROR_HUE = 27.0
        const val ERROR_CHROMA = 0.165
    }
}

/**
 * An OKLCH colour: lightness [tone] on a 0–100 scale, [chroma] and [hue] in degrees. A colour
 * outside sRGB keeps its lightness and hue and loses chroma until it fits.
 */
fun tone(hue: Double, chroma: Double, tone: Double): Color {
    val l = (tone / 100.0).coerceIn(0.0, 1.0)
    val h = Math.toRadians(hue)
    var c = chroma.coerceAtLeast(0.0)
    while (true) {
        val a = c * cos(h)
        val b = c * sin(h)
        val l1 = (l + 0.3963377774 * a + 0.2158037573 * b).pow(3)
        val m1 = (l - 0.1055613458 * a - 0.0638541728 * b).pow(3)
        val s1 = (l - 0.0894841775 * a - 1.2914855480 * b).pow(3)
        val rgb = doubleArrayOf(
            4.0767416621 * l1 - 3.3077115913 * m1 + 0.2309699292 * s1,
            -1.2684380046 * l1 + 2.6097574011 * m1 - 0.3413193965 * s1,
            -0.0041960863 * l1 - 0.7034186147 * m1 + 1.7076147010 * s1,
        )
        if (c < 0.002 || rgb.all { it in -0.0005..1.0005 }) {
            val e = rgb.map { x -> val v = x.coerceIn(0.0, 1.0); if (v <= 0.0031308) 12.92 * v else 1.055 * v.pow(1 / 2.4) - 0.055 }
            return Color(e[0].toFloat(), e[1].toFloat(), e[2].toFloat())
        }
        c *= 0.92
    }
}

/**
 * The light or dark [OgColors] of [palette], each role taken from its [Tones]. [flat] (the MIUI
 * style) sets plain cards on a greyer background.
 */
internal fun ogColorsOf(palette: OgPalette, dark: Boolean, flat: Boolean = false): OgColors {
    val t = Tones(palette.hue, palette.chroma)
    return if (dark) OgColors(
        bg = t.n(if (flat) 8.0 else 15.0), surface = t.n(21.0), surfaceHigh = t.n(26.0), surfaceHighest = t.n(32.0),
        onBg = t.n(94.0), onSurface = t.n(92.0), muted = t.nv(72.0),
        primary = t.p(78.0), onPrimary = t.p(22.0), primaryContainer = t.p(34.0), onPrimaryContainer = t.p(92.0),
        outline = t.nv(42.0), error = t.e(72.0), success = tone(150.0, 0.14, 74.0),
        secondary = t.s(76.0), tertiary = t.t(78.0),
    ) else OgColors(
        bg = t.n(if (flat) 95.5 else 98.5), surface = t.n(100.0), surfaceHigh = t.n(95.0), surfaceHighest = t.n(91.0),
        onBg = t.n(20.0), onSurface = t.n(22.0), muted = t.nv(50.0),
        primary = t.p(54.0), onPrimary = t.n(100.0), primaryContainer = t.p(91.0), onPrimaryContainer = t.p(30.0),
        outline = t.nv(80.0), error = t.e(56.0), success = tone(150.0, 0.15, 58.0),
        secondary = t.s(50.0), tertiary = t.t(54.0),
    )
}
