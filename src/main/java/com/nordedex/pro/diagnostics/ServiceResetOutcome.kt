/*
 * Records one service-reset channel's old value and its test, save and read-back results.
 */
package com.nordedex.pro.diagnostics

data class ServiceResetOutcome(
    val channel: Int,
    val oldValue: Int?,
    val tested: Boolean,
    val saved: Boolean,
    val readBack: Int?,
    val verified: Boolean,
    val blocked: Boolean = false
)
