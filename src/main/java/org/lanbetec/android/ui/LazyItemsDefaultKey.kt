package org.lanbetec.android.ui

/** The default per-item function of `items()`: returns null for every item. */
internal object LazyItemsDefaultKey : (Any?) -> Any? {
    /**
     * Every argument gives the same result, so no item differs by this value.
     */
    override fun invoke(it: Any?): Any? = null
}
