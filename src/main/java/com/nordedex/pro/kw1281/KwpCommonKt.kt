package com.nordedex.pro.kw1281

/**
 * Wall-clock time, so it jumps if the system clock is changed.
 */
fun nowMs(): Long = System.currentTimeMillis()
