/*
 * Renders one DTC card per list index, wiring the card's details action to store that code in the
 * shared selected-freeze-frame state.
 */
package com.nordedex.pro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.nordedex.pro.diagnostics.DtcCode

/**
 * Callable composable content holder for one DTC item slot.
 */
internal class DtcItemContent(
    private val items: List<DtcCode>,
    private val selectedFreezeFrameDtc: MutableState<DtcCode?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val dtc = items[index]
        // Keyed on dtc, so the same click lambda survives recomposition until this slot shows a
        // different code.
        val onClick = remember(dtc) { { selectedFreezeFrameDtc.value = dtc } }
        DtcItemCard(dtc = dtc, details = onClick)
    }
}
