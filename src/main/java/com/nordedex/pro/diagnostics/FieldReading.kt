package com.nordedex.pro.diagnostics

/** Üks kaardistatud väli konkreetsest grupist. */
data class FieldReading(
    val field: TelemetryField,
    val value: Float,
    val source: String,      // lähteandmete välja nimi
)
