package com.nordedex.pro.ui.screens

/**
 * Returns null for every item.
 */
internal object NoItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key each item by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
