package org.lanbetec.android.ui

/** The `items()` key provider by index (`{ index -> key(items[index]) }`) over [items]. */
internal class LazyItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and Compose needs each key to be unique.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
