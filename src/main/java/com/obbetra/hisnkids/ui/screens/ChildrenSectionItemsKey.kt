package com.obbetra.hisnkids.ui.screens

// Maps a lazy list index to the key of the item at that index
class ChildrenSectionItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Compose requires lazy list keys to be unique; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
