/*
 * Turns a per-item key function into a key lookup by list index.
 */
package org.lanbetec.android.ui

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
