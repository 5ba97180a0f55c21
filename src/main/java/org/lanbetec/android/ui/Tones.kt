package org.lanbetec.android.ui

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
    fun t(t2: Double) = tone((hue + 60.0) % 360.0, chroma * 0.75, t2)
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
