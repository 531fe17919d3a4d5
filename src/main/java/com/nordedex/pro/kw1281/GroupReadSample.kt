package com.nordedex.pro.kw1281

/**
 * A labelled live reading of one group.
 */
data class GroupReadSample(
    /** Group number */
    val group:        Int,
    /** Labels of the group's values */
    val labels:       List<String>,
    /** Numeric values */
    val values:       List<Int>,
    /** Raw SensorValue objects */
    val sensorValues: List<SensorValue>,
    /** Text line of the sample */
    val line:         String
)
