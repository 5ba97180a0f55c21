/*
 * Supplies a key lambda that ignores its argument.
 */
package org.lanbetec.android.ui

/**
 * Returns null for every input, null included.
 */
val SearchScreenItemKey: (Any?) -> Nothing? = { null }
