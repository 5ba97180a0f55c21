/*
 * A key function that returns null for every message, whatever the argument.
 */
package org.lanbetec.android.ui

private object MessagesItemKey : (Any?) -> Nothing? {
        override fun invoke(msg: Any?): Nothing? = null
    }
