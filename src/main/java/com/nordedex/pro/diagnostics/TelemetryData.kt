/*
 * Holds one snapshot of live engine readings, each defaulting to 0; with() returns a copy that
 * differs only in the field named by a TelemetryField, so an existing snapshot is never changed.
 */
package com.nordedex.pro.diagnostics

/** Live values: km/h, rpm, °C, bar, %, V and g/s. */
data class TelemetryData(
    val speed: Float = 0f,
    val rpm: Float = 0f,
    val coolantTemp: Float = 0f,
    val intakeTemp: Float = 0f,
    val boostPressure: Float = 0f,
    val throttlePos: Float = 0f,
    val engineLoad: Float = 0f,
    val batteryVoltage: Float = 0f,
    val mafRate: Float = 0f
) {
    /**
     * Every TelemetryField constant has its own branch, so a new constant without a branch here
     * stops this when expression from compiling.
     */
    fun with(field: TelemetryField, value: Float): TelemetryData = when (field) {
        TelemetryField.SPEED -> copy(speed = value)
        TelemetryField.RPM -> copy(rpm = value)
        TelemetryField.COOLANT -> copy(coolantTemp = value)
        TelemetryField.INTAKE -> copy(intakeTemp = value)
        TelemetryField.BOOST -> copy(boostPressure = value)
        TelemetryField.THROTTLE -> copy(throttlePos = value)
        TelemetryField.LOAD -> copy(engineLoad = value)
        TelemetryField.BATTERY -> copy(batteryVoltage = value)
        TelemetryField.MAF -> copy(mafRate = value)
    }
}
