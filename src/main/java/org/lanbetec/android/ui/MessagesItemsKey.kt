/*
 * Turns a per-item key lambda into an index-based one through items[index].
 */
package org.lanbetec.android.ui

private class MessagesItemsKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = key(items[index])
    }
