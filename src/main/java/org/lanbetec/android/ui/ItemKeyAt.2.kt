package org.lanbetec.android.ui

/** Maps a list position to the key of the item at that position. */
private class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = items[index].let(key)
}
