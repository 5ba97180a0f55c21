package org.lanbetec.android.ui

/** The `items()` content type provider by index (`{ index -> contentType(items[index]) }`) over [items]. */
internal class LazyItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and items with equal types can reuse each other's layouts.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
