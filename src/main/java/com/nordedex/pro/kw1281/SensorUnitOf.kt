/*
 * Looks up a display unit for a sensor id from a fixed table; every id not listed, including zero
 * and negative ids, gets SensorUnit.OTHER.
 */
package com.nordedex.pro.kw1281

/** Unit of a sensor id, from the unit its [SensorValue] formula prints. */
fun sensorUnitOf(sensorID: Int): SensorUnit = when (sensorID) {
    1 -> SensorUnit.RPM
    7 -> SensorUnit.SPEED_KMH
    5 -> SensorUnit.TEMP_C
    6, 21, 43, 66 -> SensorUnit.VOLT
    14, 69 -> SensorUnit.BAR
    18, 50 -> SensorUnit.MBAR
    2, 20, 23, 33 -> SensorUnit.PERCENT
    25, 53 -> SensorUnit.MAF_GPS
    else -> SensorUnit.OTHER
}
