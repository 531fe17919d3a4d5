/*
 * Splits the block body into three-byte SensorValue records, reading each byte unsigned, and fails
 * when the body length is not a multiple of three; toString joins the values with " | ".
 */
package com.nordedex.pro.kw1281

class GroupReadResponseBlock(bytes: List<Byte>) : Block(bytes) {
    val sensorValues: List<SensorValue> = parse(bytes)

    private fun parse(bytes: List<Byte>): List<SensorValue> {
		var bytesSubList = this.body
		val ret = mutableListOf<SensorValue>()
		// Reads only while a whole triplet remains, so a 7-byte body yields two values and leaves
		// one byte, which the check below rejects.
		while (bytesSubList.size > 2) {
			val currentTriplet = bytesSubList.take(3)
			ret += SensorValue(currentTriplet[0].toInt() and 0xFF,
												 currentTriplet[1].toInt() and 0xFF,
												 currentTriplet[2].toInt() and 0xFF)
			bytesSubList = bytesSubList.drop(3)
		}
		if (bytesSubList.isNotEmpty())
			throw IllegalStateException("GroupReadResponseBlock body (${Utils.dumpBytes(this.body)}) should be a multiple of 3 bytes long.")
		return ret
	}

	override fun toString(): String {
		return sensorValues.joinToString(" | ")
    }

}
