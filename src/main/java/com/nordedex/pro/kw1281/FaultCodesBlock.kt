/*
 * Turns the block body into fault codes by reading consecutive three-byte groups and leaving out
 * any group equal to FaultCode.NONE, the no-faults marker.
 */
package com.nordedex.pro.kw1281

class FaultCodesBlock(bytes: List<Byte>) : Block(bytes) {
    val faultCodes: List<FaultCode> = parse(bytes)

    private fun parse(bytes: List<Byte>): List<FaultCode> {
		var bytesSubList = this.body
		val ret = mutableListOf<FaultCode>()
        while (true) {
			val currentTriplet = bytesSubList.take(3)
			if (currentTriplet.isNotEmpty()) {
				// The first two bytes form a big-endian code: bytes 01 2C 23 give dtc 256 + 44 =
				// 300 and status 35, while FF FF 88 equals NONE and is dropped.
				val dtc    = (currentTriplet[0].toInt() and 0xFF) * 256 + (currentTriplet[1].toInt() and 0xff)
				val status = (currentTriplet[2].toInt() and 0xFF)
				val fc = FaultCode(dtc, status)
				if (fc != FaultCode.NONE)
					ret += fc
				bytesSubList = bytesSubList.drop(3)
			} else break
		}

		return ret
	}

}
