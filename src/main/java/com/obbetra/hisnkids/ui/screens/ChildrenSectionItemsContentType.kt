package com.obbetra.hisnkids.ui.screens

// Maps a lazy list index to the content type of the item at that index
class ChildrenSectionItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items makes List.get throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
