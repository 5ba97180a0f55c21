package org.lanbetec.android.ui

// Rethrows this throwable unchanged.
private fun Throwable.rethrow(): Nothing = throw this
