package com.nordedex.pro.ui.screens

import com.nordedex.pro.diagnostics.DtcCode

/**
 * Delegates content type for a specific item at [index].
 */
internal class ItemContentTypeAt(
    private val contentType: (DtcCode) -> Any?,
    private val items: List<DtcCode>
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions, and null is allowed.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
