package com.nordedex.pro.kw1281

import kotlin.math.abs

/**
 * The sensor ID picks the formula, and a and b are the raw byte pair. Unknown IDs fall back to
 * "(id a b)".
 */
class SensorValue(val sensorID: Int, val a: Int, val b: Int) {
    override fun toString(): String {
        return when (sensorID) {
            // For example, a=200 and b=25 give 200*0.2*25 = 1000 rpm.
            1 ->"%.0f rpm".format(a * 0.2 * b)//rpm
            2 ->"%.1f %%".format(a * 0.002 * b)//load
            3 ->"%.1f Deg".format(a * 0.002 * b)//ign timing
            // A b of 127 is zero, and above it the value reads after top dead centre. For example,
            // a=10 and b=137 give 1.0 °ATDC.
            4 ->"%.1f °%s".format(abs(b-127)*0.01*a, if(b>127)"ATDC" else "BTDC")//ign timing 2
            5 ->"%.1f °C".format(a * (b - 100) * 0.1)//temp
            6 ->"%.1f V".format( a * 0.001 * b)//bat voltage
            7 ->"%.0f km/h".format(a * 0.01 * b)//speed
            8 ->"%.1f".format(a * 0.1 * b)//lambda
            9 ->"%.1f Deg".format((b - 127) * 0.02 * a)//ign timing deg
            10 ->if(b==0)"Cold"else"Warm"//temp ok?
            11 ->"%.1f".format(a *0.0001 * (b - 128) + 1.0)//inj advance multiplier
            12 ->"%.1f \u2126".format( a * 0.001 * b)//inj resistance
            13 ->"%.1f mm".format((b - 127) * 0.001 * a)//inj advance difference
            14 ->"%.1f bar".format( a * 0.005 * b)//inj pressure
            15 ->"%.1f ms".format(a * 0.01 * b)//inj duration
            // The binary digits are reparsed as a decimal Int so %08d can zero-pad them, e.g. 5 ->
            // 101 -> "00000101".
            16 -> "%08d".format(a.toString(2).toInt()) + " " + "%08d".format(b.toString(2).toInt())//bin switches
            17 ->"\""+a.toChar()+b.toChar()+"\""//coding
            18 ->"%.1f mbar".format( a * 0.04 * b)//pressure
            19 ->"%.1f l".format(a * b * 0.01)//fuel vol
            20 ->"%.1f %%".format(a * (b - 128) / 128.0)//lambda %
            21 ->"%.1f V".format(a* 0.001*b)//pedal voltage
            22 ->"%.1f ms".format(a * 0.001 * b)//inj duration 2
            23 ->"%.1f %%".format((b / 256.0) * a)//tps abs
            24 ->"%.1f A".format(a * 0.001 * b)//idle current
            25 ->"%.1f g/s".format(1.421 * b + a / 182.0)//maf (gps)
            26 ->"${b - a} C"//delta egt
            27 ->"%.1f °%s".format(abs(b-128)*0.01*a,if(b<128)"ATDC" else "BTDC")//ign timing 3
            28 ->"${b - a}"//accel % (pps)
            29 ->if(b<a)"Map 1"else"Map 2"//ign map
            30 ->"%.1f Deg k/w".format((b / 12.0) * a)//Corr. ign timing deg
            31 ->"%.1f".format(b / 2560.0 * a)//EGR%
            // A b above 128 is read as a signed byte, so 200 becomes -56.
            32 ->"${if(b>128)b-256 else b}"//knock correction
            // When a is zero, b alone is scaled, which avoids a division by zero.
            33 ->"%.1f %%".format(if(a==0)(b) * 100.0 else (b * 100.0) / a)
            34 ->"%.1f kW".format((b - 128) * 0.01 * a)//power
            35 ->"%.1f l/h".format(a*0.01*b)//fuel l per h
            36 ->"${(a*2560)+(b*10)} km"//distance since service
            38 ->"%.1f Deg k/w".format((b - 128) * 0.001 * a)//knock correction
            39 ->"%.1f mg/h".format(b / 256.0 * a)//fuel hourly consumption
            40 ->"%.1f A".format( (a * 25.5) + (b * 0.1) - 400.0)//idle current
            41 ->"${a*255+b} Ah"
            42 ->"%.1f Kw".format( (a * 25.5) + (b * 0.1) - 400.0)//power
            43 ->"%.1f V".format((a * 25.5) + (b * 0.1))//inj voltage
            44 ->"%02d".format(a) + ":" + "%02d".format(b)//time
            45 ->"%.1f".format((a * 0.1) * b / 100.0)//cold dur
            46 ->"%.1f Deg k/w".format((((a * b) - 3200) * 0.0027))//ign timing 4
            47 ->"${((b - 128) * a)} ms"//injection opening
            48 ->"${a * 255 + b}"//calculated engine load
            49 ->"%.1f mg/h".format(b / 4.0 * a * 0.1)//fuel
            50 ->"%.1f mbar".format(if(a==0)((b-128)/0.01) else (b-128)/(a*0.01))//boost
            51 ->"%.1f mg/h".format(a*((b-128)/255.0))
            52 ->"%.1f Nm".format(b * 0.02 * a - a)
            53 ->"%.1f g/s".format((a*0.006)+(1.4222*(b-128)))//consumped air measure
            54 ->"${(a*256)+(b)}"//insurance code
            55 ->"%.1f s".format(a*b/200.0)
            56 ->"${(a*256)+b} WSC"//distance since service Wert
            57 ->"${(a*256)+(b)+65536} WSC"//distance since service interval/duration
            58 ->"%.1f /s".format(if (b > 128) (256 - b) * 1.0225 else b * 1.0225)
            59 ->"%.1f".format(((a*256)+(b)) / 32768.0)
            60 ->"%.1f sec".format(((a * 256) + b ) * 0.01)
            61 ->"%.1f".format(if (a == 0) (b - 128).toDouble() else (b-128).toDouble()/(a).toDouble())
            62 ->"%.1f S".format((a*0.256)*b)//sync tolerance
            63 ->"\""+a.toChar()+b.toChar()+"\"?"
            64 ->"${a+b} \u2126"// DK resistance
            65 ->"%.1f mm".format(((a*0.01)*(b-127)))//ign timing advance
            66 ->"%.1f V".format((a*b)/511.12) // exhaust flap realplay
            67 ->"%.1f Deg".format((a*640)+(b*2.5))
            68 ->"%.1f deg/s".format((((a*256)+b)/7.365))
            69 -> "%.1f Bar".format(((a*256)+b)*0.3254)
            70 ->"%.1f m/s\u00B2".format(0.192*((a*256)+b))//acceleration
            else -> "($sensorID $a $b)"
        }
    }

    val unit: SensorUnit
        get() = sensorUnitOf(sensorID)

    // Leading number of the formatted value, if any
    val number: Float?
        get() {
            // Parsing the formatted text means values such as "Cold", "12:30" or two binary groups
            // give null. The comma swap covers locales that format decimals with a comma.
            return SensorValue.NUMBER_AND_UNIT
                    .matchEntire(toString().trim())
                    ?.groupValues
                    ?.get(1)
                    ?.replace(',','.')
                    ?.toFloatOrNull()
        }

    private companion object {
        /**
         * Group 1 is the number. The tail may not contain digits or a colon, so the whole string
         * must be one number plus a unit.
         */
        private val NUMBER_AND_UNIT = Regex("(-?\\d+(?:[.,]\\d+)?)\\s*([^\\d:]*)")
    }
}
