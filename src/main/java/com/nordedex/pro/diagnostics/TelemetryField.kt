/*
 * Names the live readings that TelemetryData.with can replace one at a time.
 */
package com.nordedex.pro.diagnostics

enum class TelemetryField { SPEED, RPM, COOLANT, INTAKE, BOOST, THROTTLE, LOAD, BATTERY, MAF }
