/*
 * Models one KWP2000 frame (format byte, optional target, source and length bytes, service id and
 * body) and renders it for logs. The companion's create derives the format and length bytes from
 * the body size. calcChecksum, headerBytes and toString read the fields back in wire order.
 * toString prints a recomputed checksum, not the stored one.
 */
package com.nordedex.pro.kw1281

class Kwp2000Message(val formatByte: Int,
                     val destAddress: Int?,
                     val srcAddress: Int?,
                     val lengthByte: Int?,
                     val service: Int,
                     val body: List<Byte>,
                     val checksum: Int) {

    /**
     * Adds each present byte, with body bytes read unsigned, and keeps the low 8 bits; e.g. 0x82 +
     * 0x01 + 0xF1 + 0x1A + body 0x9B = 0x229, giving 0x29.
     */
    fun calcChecksum(): Int {
        var sum = formatByte
        destAddress?.let { sum += it }
        srcAddress?.let { sum += it }
        lengthByte?.let { sum += it }
        sum += service
        body.forEach { sum += (it.toInt() and 0xFF) }
        return sum and 0xFF
    }

    /**
     * Builds a new list on each access and skips whichever optional byte is null.
     */
    val headerBytes: List<Int>
        get() {
            val h = mutableListOf(formatByte)
            destAddress?.let { h.add(it) }
            srcAddress?.let { h.add(it) }
            lengthByte?.let { h.add(it) }
            return h
        }

    /**
     * A positive reply sets bit 0x40 on the request id, so 0x1A matches 0x5A.
     */
    fun isPositiveResponse(service: DiagnosticService) =
        (service.value or 0x40) == this.service

    override fun toString(): String {
        val sb = StringBuilder()
        headerBytes.forEach { sb.append("%02X ".format(it)) }
        sb.append("%02X".format(service)).append(Utils.dump(body)).append(" %02X".format(calcChecksum()))
        return sb.append(" (${describeService()})").toString()
    }

    fun describeService(): String {
        // For a negative reply, body[0] is the rejected service and body[1] the code, so a shorter
        // body throws; unknown values print as hex.
        return if (service == 0x7F) {
            val svc = DiagnosticService.entries.find { it.value == (body[0].toInt() and 0xFF) }
            val nrc = ResponseCode.entries.find { it.value == (body[1].toInt() and 0xFF) }
            "${svc?.name ?: "%02X".format(body[0].toInt() and 0xFF)} NAK ${nrc?.name ?: "%02X".format(body[1].toInt() and 0xFF)}"
        } else {
            // Clearing 0x40 maps a reply back to its request, e.g. 0x5A is named as 0x1A plus ACK.
            val svc = service and 0x40.inv()
            val name = DiagnosticService.entries.find { it.value == svc }?.name ?: "%02X".format(svc)
            if ((service and 0x40) == 0x40) {
                "$name ACK"
            } else {
                name
            }
        }
    }

    companion object {
        fun calcFormatByte(body: List<Byte>, excludeAddresses: Boolean = false): Int {
            // The count includes the service byte. Above 0x3F it no longer fits, so the low bits
            // become 0 and calcLengthByte carries it: a 70-byte body gives 0x80 and length 71,
            // while a 2-byte body gives 0x83.
            var len = body.size + 1
            if (len > 0x3F) len = 0
            // 0x80 means structure uses addresses
            if (!excludeAddresses) {
                len = len or 0x80
            }
            return len
        }

        fun calcLengthByte(body: List<Byte>): Int? {
            val len = body.size + 1
            return if (len > 0x3F) len else null
        }

        fun create(
            destAddress: Int,
            srcAddress: Int,
            service: DiagnosticService,
            body: List<Byte>
        ): Kwp2000Message {
            return Kwp2000Message(
                formatByte = calcFormatByte(body),
                destAddress = destAddress,
                srcAddress = srcAddress,
                lengthByte = calcLengthByte(body),
                service = service.value,
                body = body,
                checksum = 0
            )
        }
    }
}
