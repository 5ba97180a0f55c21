package org.lanbetec.android.ui

/** Default item content type: every item maps to null. */
internal val NullContentType: (Any?) -> Nothing? = { null }
