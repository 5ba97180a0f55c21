package org.lanbetec.android.ui

// ---------- Style ----------

/** Background material style. */
enum class OgStyle { MD3, MIUI }
