package org.lanbetec.android.ui

/** Maps a list position to the content type of the item at that position. */
private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
