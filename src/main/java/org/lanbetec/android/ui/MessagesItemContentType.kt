/*
 * Adapts an item-based content-type lambda to an index-based one by looking up items[index].
 */
package org.lanbetec.android.ui

private class MessagesItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
