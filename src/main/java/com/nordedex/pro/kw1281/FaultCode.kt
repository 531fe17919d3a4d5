package com.nordedex.pro.kw1281

/*
	NOTE:

	Fault codes are returned by the ECU but if dtc = 65535
        and status = 0x88 it means NO FAULTS
*/

data class FaultCode(val dtc: Int, val status: Int) {
	companion object {
		/**
		 * Marker the ECU sends in place of a fault when it reports no faults.
		 */
		val NONE = FaultCode(65535, 0x88)
	}

	override fun toString(): String {
		val dtcStr = "%05d".format(dtc)
		// Low 7 bits are the status and the top bit becomes flags "10" or "00", so 0x88 prints as
		// "08-10".
		val statusStr = "%02d".format(status and 0x7f)
		val flagsStr  = "%02d".format((status shr 7) * 10)
		return "$dtcStr - $statusStr-$flagsStr"
	}
}
