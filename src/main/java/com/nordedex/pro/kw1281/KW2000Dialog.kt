package com.nordedex.pro.kw1281

/**
 * KWP2000 dialog over a [KwpCommon].
 *
 * Wire layout:
 *
 *   [format] [dst?] [src?] [len?] [service] [body...] [checksum]
 *
 * The parser reads `format`; if bit 7 is set, dst/src follow; if the low
 * 6 bits of `format` are 0, an explicit length byte follows. The length
 * *includes* the service byte (one less → body size); the checksum is the
 * last byte.
 */
class KW2000Dialog(
    private val kwpCommon: KwpCommon,
    private val controllerAddress: Int,
    private val logger: (String) -> Unit,
) {
    /**
     * Used as the source address in outgoing requests and expected as the destination address of
     * any reply that carries addresses.
     */
    private val testerAddress = 0xF1
    // Delays in ms: p3 before a request is sent, p4 after each of its bytes.
    var p3: Int = 55
    var p4: Int = 5

    /**
     * Dispatches a KWP request and returns the validated positive response.
     * A negative response reporting "response pending" for this service is
     * consumed and the loop reads again until a real reply arrives. Any other
     * negative response becomes [NegativeResponseException]; an unexpected
     * service id becomes an [IllegalStateException].
     */
    fun sendReceive(service: DiagnosticService, body: ByteArray): Kwp2000Message {
        sendMessage(service, body.toList())
        // No cap on "response pending" replies; each read is bounded only by the port's read
        // timeout.
        while (true) {
            val response = receiveMessage()
            // Address checks run only when the format byte carried addresses; address-less replies
            // pass unchecked.
            if (response.srcAddress != null) {
                if (response.srcAddress != controllerAddress) throw IllegalStateException("Unexpected SrcAddress: ${"%02X".format(response.srcAddress)}")
                if (response.destAddress != testerAddress) throw IllegalStateException("Unexpected DestAddress: ${"%02X".format(response.destAddress)}")
            }
            if (response.service == 0x7F) {
                // body[0] is the rejected service id and body[1] the response code; a 0x7F reply
                // with under two body bytes throws an index error rather than
                // NegativeResponseException.
                if ((response.body[0].toInt() and 0xff) == service.value &&
                    (response.body[1].toInt() and 0xff) == ResponseCode.reqCorrectlyRcvdRspPending.value) {
                    continue // pend; wait for the real response
                }
                throw NegativeResponseException(response)
            }
            if (!response.isPositiveResponse(service)) {
                throw IllegalStateException("Unexpected response: ${response.service}")
            }
            return response
        }
    }

    fun sendMessage(service: DiagnosticService, body: List<Byte>, excludeAddresses: Boolean = false) {
        val msg = if (excludeAddresses)
            Kwp2000Message(Kwp2000Message.calcFormatByte(body, true),
                           null, null,
                           Kwp2000Message.calcLengthByte(body),
                           service.value, body, 0)
        else
            Kwp2000Message.create(controllerAddress, testerAddress, service, body)
        // The checksum is computed before any byte goes out and is written last.
        val cs = msg.calcChecksum()
        // p3 precedes the first byte; p4 follows every byte except the checksum.
        Thread.sleep(p3.toLong())
        for (b in msg.headerBytes) {
            kwpCommon.writeByte(b.toByte())
            Thread.sleep(p4.toLong())
        }
        kwpCommon.writeByte(msg.service.toByte())
        Thread.sleep(p4.toLong())
        for (b in msg.body) {
            kwpCommon.writeByte(b.toByte())
            Thread.sleep(p4.toLong())
        }
        kwpCommon.writeByte(cs.toByte())
        logger("Sent: $msg")
    }

    /**
     * Reads one KWP2000 message from the wire, byte by byte.
     */
    fun receiveMessage(): Kwp2000Message {
        val formatByte = kwpCommon.readByte().toInt() and 0xFF
        var destAddress: Int? = null
        var srcAddress: Int? = null
        if (formatByte and 0x80 == 0x80) {
            destAddress = kwpCommon.readByte().toInt() and 0xFF
            srcAddress = kwpCommon.readByte().toInt() and 0xFF
        }
        // Low 6 bits give the length (service plus body) in 1..63; 0 means an explicit length byte
        // follows. Example: format 0x83 means addresses follow, then a service byte and 2 body
        // bytes.
        val lengthByte = formatByte and 0x3F
        val explicitLength: Int? = if (lengthByte == 0) kwpCommon.readByte().toInt() and 0xFF else null
        // An explicit length of 0 gives -1, so the loop below reads no body bytes.
        val length = (explicitLength ?: lengthByte) - 1 // subtract the service byte
        val service = kwpCommon.readByte().toInt() and 0xFF
        val body = ArrayList<Byte>()
        for (i in 0 until length) body += kwpCommon.readByte()
        val checksum = kwpCommon.readByte().toInt() and 0xFF
        val message = Kwp2000Message(
            formatByte, destAddress, srcAddress, explicitLength, service, body, checksum)
        logger("Received: $message")
        return message
    }

    // ── High-level services ──────────────────────────────────────────────

    fun startDiagnosticSession(mode: Int, identifier: Int) {
        val resp = sendReceive(DiagnosticService.startDiagnosticSession,
            byteArrayOf(mode.toByte(), identifier.toByte()))
        // An empty response body throws an index error here; a mismatched echo throws
        // IllegalStateException.
        check((resp.body[0].toInt() and 0xff) == mode) {
            "Unexpected diagnosticMode: ${"%02X".format(resp.body[0].toInt() and 0xff)}"
        }
    }

    /** 1-byte variant; an empty response body is accepted. */
    fun startDiagnosticSession(mode: Int) {
        val resp = sendReceive(DiagnosticService.startDiagnosticSession, byteArrayOf(mode.toByte()))
        if (resp.body.isNotEmpty()) {
            check((resp.body[0].toInt() and 0xff) == mode) {
                "Unexpected diagnosticMode: ${"%02X".format(resp.body[0].toInt() and 0xff)}"
            }
        }
    }

    /**
     * Tries the common diagnostic-session variants in sequence and
     * returns the first one that the ECU accepted, or null if they
     * all failed.
     */
    fun openDiagnosticSession(): String? {
        // Order matters: the first variant that succeeds wins and later ones are never sent.
        val attempts: List<Pair<String, () -> Unit>> = listOf(
            "10 89" to { startDiagnosticSession(0x89) },
            "10 85" to { startDiagnosticSession(0x85) },
            "10 84 14" to { startDiagnosticSession(0x84, 0x14) },
        )
        for ((label, action) in attempts) {
            try { action(); return label }
            catch (e: Exception) { logger("Diagnostic session $label: ${e.message ?: e.toString()}") }
        }
        return null
    }

    fun readEcuIdentification(sub: Int): Pair<List<Byte>, String> {
        val r = sendReceive(DiagnosticService.readEcuIdentification, byteArrayOf(sub.toByte()))
        val text = r.body.joinToString("") { b ->
            val c = b.toInt() and 0xff
            // Each byte maps to exactly one character, so the text length equals the body size.
            if (c in 0x20..0x7E) c.toChar().toString() else "·"
        }
        return r.body to text
    }

    fun requestDtcRaw(service: DiagnosticService, body: ByteArray): List<Byte> =
        sendReceive(service, body).body

    /**
     * Parses a KWP2000 DTC response body. Layout after the two leading bytes:
     *   [DTC_high][DTC_low][status]  ... triplet mode
     *   [DTC_high][DTC_low]          ... pair mode (status taken from raw[0])
     *
     * The caller picks the mode; zero codes are skipped.
     */
    fun parseDtcResponse(raw: List<Byte>, triplets: Boolean = false): List<Pair<Int, Int>> {
        // Fewer than 4 bytes cannot hold the two leading bytes plus one code.
        if (raw.size < 4) return emptyList()
        val subFn = raw[0].toInt() and 0xff
        val body = raw.drop(2) // skip the two leading bytes
        val out = ArrayList<Pair<Int, Int>>()
        if (triplets) {
            // Starting at size % 3 aligns triplets to the end and skips leading odd bytes.
            // Example: 7 bytes start at 1 and read triplets at 1 and 4.
            var i = body.size % 3
            while (i + 2 < body.size) {
                // Codes are big-endian: bytes 01 23 give 0x0123.
                val code = ((body[i].toInt() and 0xff) shl 8) or (body[i + 1].toInt() and 0xff)
                val status = body[i + 2].toInt() and 0xff
                if (code != 0) out += code to status
                i += 3
            }
        } else {
            // Example: 5 bytes start at 1 and read pairs at 1 and 3.
            var i = body.size % 2
            while (i + 1 < body.size) {
                val code = ((body[i].toInt() and 0xff) shl 8) or (body[i + 1].toInt() and 0xff)
                // Every code in pair mode gets the same status, raw[0].
                if (code != 0) out += code to subFn
                i += 2
            }
        }
        return out
    }

    fun securityAccess(mode: Int, key: ByteArray = ByteArray(0)): List<Byte> =
        sendReceive(DiagnosticService.securityAccess, byteArrayOf(mode.toByte()) + key).body

    fun stopDiagnosticSession() {
        // Errors are swallowed so ending a session never throws.
        try { sendReceive(DiagnosticService.stopDiagnosticSession, byteArrayOf(0x01)) }
        catch (_: Exception) { /* ignored */ }
    }

    fun readEcuIdentification(): Pair<List<Byte>, String> = readEcuIdentification(0)

    fun readMemoryByAddress(address: Int, count: Int): List<Byte> {
        // Only 24 bits are sent, big-endian: 0x12345678 goes out as 34 56 78. count keeps only its
        // low 8 bits.
        val a = address and 0xFFFFFF
        return sendReceive(
            DiagnosticService.readMemoryByAddress,
            byteArrayOf(
                ((a shr 16) and 0xFF).toByte(),
                ((a shr 8) and 0xFF).toByte(),
                (a and 0xFF).toByte(),
                count.toByte(),
            )
        ).body
    }

    /**
     * Parsed in pair mode.
     */
    fun readDiagnosticTroubleCodes(): List<Pair<Int, Int>> =
        parseDtcResponse(requestDtcRaw(DiagnosticService.readDiagnosticTroubleCodes, byteArrayOf(0xFF.toByte())))

    fun clearDiagnosticInformation(group: ByteArray = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())) {
        sendReceive(DiagnosticService.clearDiagnosticInformation, group)
    }

    fun ecuReset(value: Int = 0x01) {
        sendReceive(DiagnosticService.ecuReset, byteArrayOf(value.toByte()))
    }

    fun testerPresent() {
        // Failures are ignored so a keep-alive never throws.
        try { sendReceive(DiagnosticService.testerPresent, byteArrayOf(0x00)) }
        catch (_: Exception) { /* ignored */ }
    }
}
