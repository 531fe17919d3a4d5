/*
 * Holds the bytes read from one address, labelled by kind.
 */
package com.nordedex.pro.diagnostics

data class MemoryDump(
    val kind: String,
    val address: Int,
    val bytes: List<Byte>
)
