package org.lanbetec.android.ui

// ---------- Palette ----------

/** A named palette given by a `hue` seed and a `chroma` scale. */
data class OgPalette(
    val id: String,
    val label: String,
    val hue: Double,
    val chroma: Double,
)
