/*
 * Sorts the decoded values of one group reading into dashboard fields, keeping a value only when
 * it falls inside that field's range. fromSensorValues walks the values once, in order, and picks
 * a field from each unit. It hands most of them to put, which checks plausible against RANGES and
 * records either a FieldReading or a skip reason. Temperature and percent values get their field
 * from their size or position relative to the rest of the group.
 */
package com.nordedex.pro.diagnostics

import com.nordedex.pro.kw1281.SensorUnit
import com.nordedex.pro.kw1281.SensorValue

object GroupTelemetry {

    // Loetud väljade kehtivusvahemik.
    private val RANGES = mapOf(
        TelemetryField.SPEED to 0f..400f,
        TelemetryField.RPM to 0f..9000f,
        TelemetryField.COOLANT to -40f..150f,
        TelemetryField.INTAKE to -40f..120f,
        TelemetryField.BOOST to 0f..4f,
        TelemetryField.THROTTLE to 0f..100f,
        TelemetryField.LOAD to 0f..100f,
        TelemetryField.BATTERY to 8f..16f,
        TelemetryField.MAF to 0f..400f
    )

    /**
     * A field without a range entry is never plausible; bounds are inclusive, so 0 RPM and 9000
     * RPM both pass.
     */
    fun plausible(field: TelemetryField, value: Float): Boolean {
        val r = RANGES[field] ?: return false
        return value in r
    }

    fun rangeOf(field: TelemetryField) = RANGES[field]

    /**
     * Liigitab grupi lugemise anduriväärtused väljadeks.
     */
    fun fromSensorValues(values: List<SensorValue>): GroupMapping {
        // Insertion order is kept; a later value for the same field replaces the earlier reading
        // but keeps its slot.
        val fields = LinkedHashMap<TelemetryField, FieldReading>()
        val skipped = mutableListOf<String>()
        val temps = values.filter { it.unit == SensorUnit.TEMP_C && it.number != null }
        // Mitme temperatuuri korral on kõrgeim jahutusvedelik, madalamad sisselaskeõhk.
        val maxTemp = temps.mapNotNull { it.number }.maxOrNull()
        // Esimene protsent on drosselklapp, järgmised koormus.
        var percentCount = 0
        for (v in values) {
            val n = v.number
            val reading = "${v} (S${v.sensorID})"
            if (n == null) {
                skipped += "$reading – pole arvväärtust"
                continue
            }
            when {
                v.unit == SensorUnit.RPM -> put(fields, skipped, TelemetryField.RPM, n, reading)
                v.unit == SensorUnit.SPEED_KMH -> put(fields, skipped, TelemetryField.SPEED, n, reading)
                v.unit == SensorUnit.TEMP_C -> {
                    // With temperatures 90 and 35, 35 is below the maximum and becomes INTAKE
                    // while 90 becomes COOLANT; a single temperature, or two equal ones, all go to
                    // COOLANT and the last one wins.
                    val field = if (temps.size >= 2 && maxTemp != null && n < maxTemp)
                        TelemetryField.INTAKE else TelemetryField.COOLANT
                    put(fields, skipped, field, n, reading)
                }
                v.unit == SensorUnit.VOLT -> {
                    // Pinge loetakse aku pingeks ainult vahemiku piires.
                    if (plausible(TelemetryField.BATTERY, n)) fields[TelemetryField.BATTERY] = FieldReading(TelemetryField.BATTERY, n, reading)
                    else skipped += "$reading – anduri pinge, mitte aku pinge"
                }
                v.unit == SensorUnit.BAR -> put(fields, skipped, TelemetryField.BOOST, n, reading)
                // Millibar is scaled to bar, so 1200 mbar is stored as 1.2 and checked against the
                // 0..4 boost range.
                v.unit == SensorUnit.MBAR -> put(fields, skipped, TelemetryField.BOOST, n / 1000f, reading)
                v.unit == SensorUnit.PERCENT -> {
                    // percentCount counts every percent value, including ones that put rejects, so
                    // a rejected first value still makes the next one LOAD.
                    val field = if (percentCount == 0)
                        TelemetryField.THROTTLE else TelemetryField.LOAD
                    percentCount++
                    put(fields, skipped, field, n, reading)
                }
                v.unit == SensorUnit.MAF_GPS -> put(fields, skipped, TelemetryField.MAF, n, reading)
                else -> skipped += "$reading – ei ole armatuurlaua näit"
            }
        }
        return GroupMapping(fields, skipped)
    }

    private fun put(
        fields: MutableMap<TelemetryField, FieldReading>,
        skipped: MutableList<String>,
        field: TelemetryField, value: Float, reading: String
    ) {
        if (plausible(field, value)) fields[field] = FieldReading(field, value, reading)
        else skipped += "$reading – väljaspool mõistlikku vahemikku (${RANGES[field]})"
    }
}
