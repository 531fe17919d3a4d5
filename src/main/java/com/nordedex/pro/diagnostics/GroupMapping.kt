package com.nordedex.pro.diagnostics

/** Grupi kaardistus — kaardistatud väljad ja vahelejäetud väljade selgitused. */
data class GroupMapping(
    val fields: Map<TelemetryField, FieldReading> = emptyMap(),
    val skipped: List<String> = emptyList(),
)
