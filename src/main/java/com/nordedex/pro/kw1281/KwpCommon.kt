/*
 * Starts K-line communication with a 5-baud address wake-up, then gives byte reads and writes on
 * the shared KlinePort. wakeUp retries wakeUpNoRetry under a temporary 2 s read timeout.
 * wakeUpNoRetry bit-bangs the address, checks the 0x55 sync byte, decodes and acknowledges the
 * keyword, and for keywords of 2000 or more checks the address complement. writeByte reads one
 * byte back after each send, so callers must not read that echo again.
 */
package com.nordedex.pro.kw1281

// Common aspects of KWP and KWP2000
class KwpCommon(val iface: KlinePort, private val logger: (str:String) -> Unit) {

    fun wakeUp(controllerAddress: Int,
               evenParity: Boolean = false,
               failQuietly: Boolean = false,
               maxTries: Int = 6): Int {
        // The finally block puts back the caller's timeout, whether the wake-up succeeds or
        // throws.
        val prev = iface.readTimeoutMs
        iface.readTimeoutMs = 2000
        try {
            // Retries pause 1 s between attempts. After the last failure, hints are logged unless
            // failQuietly is set, and UnableToProceedException is thrown.
            for (tries in 1..maxTries) {
                try {
                    return wakeUpNoRetry(controllerAddress, evenParity)
                } catch (e: Exception) {
                    logger(e.message ?: e.toString())
                    if (tries < maxTries) {
                        logger("Retrying wakeup message...")
                        Thread.sleep(1000L)
                    } else {
                        if (!failQuietly) {
                            logger("")
                            logger("Controller did not wake up.")
                            logger("    - Are you using a supported cable?")
                            logger("    - Is the cable plugged in and any necessary drivers installed?")
                            logger("    - Is the ignition on?")
                            logger("    - Is the controller address correct?")
                            logger("    - Is the baud rate correct (unexpected sync byte errors)? Try 10400, 9600, 4800.")
                            logger("You can try other software (e.g. VCDS-Lite) to verify that the cable/drivers/address are ok.")
                        }
                        throw UnableToProceedException("Controller did not wake up: ${e.message}")
                    }
                }
            }
            // Reached only when maxTries is below 1, because the loop then never runs.
            return 0
        } finally {
            iface.readTimeoutMs = prev
        }
    }

    private fun wakeUpNoRetry(controllerAddress: Int, evenParity: Boolean): Int {
        Thread.sleep(300)
        bitBang5Baud(controllerAddress, evenParity)

        // Drops anything received while the address was being bit-banged, so the next byte read is
        // the controller's sync byte.
        iface.clearReceiveBuffer()
        logger("Reading sync byte")
        val respLines = mutableListOf<String>()
        val syncByte = iface.readByte().toInt()
        if (syncByte != 0x55) {
            throw IllegalStateException("Unexpected sync byte: Expected 55, Actual %02X".format(syncByte and 0xFF))
        }
        val keyword = try {
            val keywordLsb = iface.readByte().toInt() and 0xFF
            respLines.add("Keyword Lsb %02X".format(keywordLsb))

            val keywordMsb = readByte().toInt() and 0xFF
            respLines.add("Keyword Msb %02X".format(keywordMsb))

            // Each keyword byte gives 7 bits, LSB first: 0x01 then 0x8A decode to 10*128+1 = 1281,
            // and 0xD0 then 0x8F decode to 2000.
            val keyword = ((keywordMsb and 0x7F) shl 7) + (keywordLsb and 0x7F)
            respLines.add("Protocol is KW $keyword (8N1)")

            BusyWait.delay(25)

            // Acknowledge with the complement of the second keyword byte
            writeByte(keywordMsb.inv().toByte())

            keyword
        } finally {
            respLines.forEach { logger(it) }
        }
        // For KW >= 2000 the controller also answers with the complemented address
        if (keyword >= 2000) {
            readComplement(Utils.adjustParity(controllerAddress.toByte(), evenParity))
        }
        return keyword
    }

    fun readByte(): Byte {
        return iface.readByte()
    }

    fun writeByte(b: Byte) {
        iface.writeByteRaw(b)
        // Consume the echo of the written byte
        iface.readByte()
    }

    fun readComplement(b: Byte) {
        // Masks before inverting so the comparison is done on one byte.
        val complement = (b.toInt() and 0xFF).inv().toByte()
        val complementRecv = iface.readByte()
        if (complementRecv != complement) {
            throw IllegalStateException("Received complement %02X but expected %02X".format(complementRecv.toInt() and 0xFF, complement.toInt() and 0xFF))
        }
    }

    // Sends the given byte at 5 baud, using break
    private fun bitBang5Baud(b: Int, evenParity: Boolean) {
        // Sends 10 bits of 200 ms each, LSB first. Break on means the line is low, so the start
        // bit is sent as break. The final 200 ms wait adds to the 2 s frame.
        val bits = Utils.adjustParity(b.toByte(), evenParity).toInt() and 0xFF
        val bitTimeWait = BusyWait(1000 / 5L)
        // Releases break so the line is high before the start bit.
        iface.setBreak(false)
        fun bitBang(bit: Boolean) {
            bitTimeWait.delayUntilNextCycle()
            iface.setBreak(!bit)
        }
        bitBang(false)
        var b = bits
        for (i in 0 until 8) {
            bitBang(b and 0x01 == 1)
            b = b shr 1
        }
        bitBang(true) // stop bit: line is high by default
        BusyWait.delay(200L)
    }
}

/**
 * Wall-clock time in milliseconds.
 */
fun nowMs(): Long = System.currentTimeMillis()
