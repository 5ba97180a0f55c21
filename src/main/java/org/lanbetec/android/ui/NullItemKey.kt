/*
 * A key function that ignores its item and always yields null.
 */
package org.lanbetec.android.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
