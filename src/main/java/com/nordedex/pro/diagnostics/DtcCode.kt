/*
 * Holds one fault code's texts and status, plus freeze-frame values that default to empty.
 */
package com.nordedex.pro.diagnostics

data class DtcCode(
    val code: String,
    val title: String,
    val system: String,
    val severity: String,
    val status: String,
    val description: String,
    val freezeFrame: Map<String, String> = emptyMap()
)
