package com.nordedex.pro.ui.screens

import com.nordedex.pro.diagnostics.DtcCode

/**
 * Delegates key generation for a specific item at [index].
 */
internal class ItemKeyAt(
    private val key: (DtcCode) -> Any,
    private val items: List<DtcCode>
) : (Int) -> Any {
    /**
     * The returned keys must be unique across items, because the lazy list rejects duplicates.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
