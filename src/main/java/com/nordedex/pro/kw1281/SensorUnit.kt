/*
 * Measurement units that a SensorValue reports through its unit property.
 */
package com.nordedex.pro.kw1281

enum class SensorUnit {
    RPM,
    SPEED_KMH,
    TEMP_C,
    VOLT,
    BAR,
    MBAR,
    PERCENT,
    MAF_GPS,
    OTHER
}
