package com.obbetra.hisnkids.ui.screens

// Default content type for list items: no content type
class ChildrenSectionItemsDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = ChildrenSectionItemsDefaultContentType()
    }
}
