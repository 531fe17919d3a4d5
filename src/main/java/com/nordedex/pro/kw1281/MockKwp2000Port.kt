/*
 * Simulates a KWP2000 control unit on a K-line port without a car. setBreak collects the 11 break
 * states of a 5-baud address, and readByte then plays back the wakeup bytes. writeByteRaw gathers
 * request frames, which handleFrame and handleService answer through enqueue into a byte queue
 * that readByte drains one byte at a time. Session, seed and unlock flags live on the
 * MockKwp2000Module, so call order matters: most services need StartSession first, and memory
 * reads may need SecurityAccess.
 */
package com.nordedex.pro.kw1281

import java.util.concurrent.TimeoutException

/**
 * KWP2000 K-liini simulaator: mängib 5-baud wakeupi ja vastab teenustele [MockKwp2000Module]
 * andmete põhjal, baidi haaval nagu päris liin.
 */
class MockKwp2000Port(
    private val modules: Map<Int, MockKwp2000Module>,
    private val logger: (String) -> Unit = { },
    private val onModuleAttached: (MockKwp2000Module) -> Unit = { },
    private val onNoModule: (Int) -> Unit = { },
) : KlinePort {

    // Holds each written byte so readByte returns it before anything else, as the line's own echo
    // would.
    private val echoes = ArrayDeque<Byte>()
    // Reply bytes built by enqueue, read out only after all pending echoes.
    private val responses = ArrayDeque<Byte>()
    // Break states collected since the last complete 11-state address.
    private var breakBits = mutableListOf<Boolean>()
    // Current line speed; during wakeup readByte compares it with the module's requiredBaud.
    private var baud = 10400
    override var readTimeoutMs = 8_000
    override var writeTimeoutMs = 8_000

    // Set once a 5-baud address has been decoded; until then readByte has no wakeup to play and
    // times out.
    private var armed = false
    // Counts the wakeup bytes sent, from 0 to 4; below 4, writes are echoed but not gathered into
    // frames.
    private var wakeStep = 0
    // Module at the woken address, or null when none is configured there.
    private var module: MockKwp2000Module? = null

    /** Baudikiirus, millega viimane wakeup vastati. */
    var lastWakeBaud: Int = 10400
        private set

    /** Kogutud päringuraami baidid. */
    private var rx = mutableListOf<Int>()
    // After close, writes and breaks are ignored and every read throws.
    private var closed = false

    override fun setBreak(on: Boolean) {
        if (closed) return
        breakBits.add(on)
        // Waits for a whole 11-state character; the list is then reset, so a bad sequence discards
        // all 11 states.
        if (breakBits.size < BITS_PER_INIT) return

        val bits = if (breakBits.size == BITS_PER_INIT) breakBits else breakBits.takeLast(BITS_PER_INIT)
        breakBits = mutableListOf()

        // Alusbitt (bits[1]) peab olema break, stoppbitt (bits[10]) mitte.
        if (!bits[1] || bits[10]) {
            logger("Simulaator: 5-baud järjestus ei klapi, jätan vahele")
            return
        }
        // Data goes least significant bit first, and a state without break counts as 1; e.g.
        // bits[2] false and bits[3..9] true give low = 0x01.
        var low = 0
        for (i in 0 until 8) if (!bits[i + 2]) low = low or (1 shl i)

        // Keeps the low 7 bits, so 0x81 and 0x01 select the same module.
        val target = low and 0x7F
        val module = modules[target]
        // Any decoded address restarts the wakeup, even one with no module, and drops queued bytes
        // and partial frames from the previous connection.
        armed = true
        wakeStep = 0
        this.module = module
        echoes.clear(); responses.clear(); rx = mutableListOf()

        if (module == null) onNoModule(target) else onModuleAttached(module)
    }

    override fun writeByteRaw(b: Byte) {
        if (closed) return
        echoes.addLast(b)
        if (wakeStep < WAKEUP_STEPS) {
            return // wakeupi ajal raame ei koguta
        }
        rx.add(b.toInt() and 0xFF)
        // A frame is handled as soon as frameComplete sees its full length plus the checksum byte.
        if (frameComplete()) {
            val frame = rx.toList()
            rx = mutableListOf()
            handleFrame(frame)
        } else if (rx.size > MAX_FRAME_BYTES) {
            rx = mutableListOf() // liiga pikk raam: alusta otsast
        }
    }

    override fun readByte(timeoutMs: Int): Byte {
        if (closed) throw TimeoutException("Simulaator on suletud")
        // Echoes come first, then queued replies, so a tester reading back its request sees the
        // whole echo before the answer.
        echoes.removeFirstOrNull()?.let { return it }
        responses.removeFirstOrNull()?.let { return it }

        val m = module
        if (armed && m != null) {
            // Vale kiirusega wakeupi korral loeb tööriist rämpsu.
            if (wakeStep < WAKEUP_STEPS && baud != m.requiredBaud) {
                return (0xB5).toByte()
            }
            // Wakeup answers in order: the sync byte, the two keywords, then the module address
            // passed through Utils.adjustParity and bit-inverted; lastWakeBaud records the speed
            // of the first.
            when (wakeStep) {
                0 -> { wakeStep = 1; lastWakeBaud = baud; return SYNC_BYTE.toByte() }
                1 -> { wakeStep = 2; return KEYWORD_LSB.toByte() }
                2 -> { wakeStep = 3; return KEYWORD_MSB.toByte() }
                3 -> {
                    wakeStep = 4
                    return Utils.adjustParity((m.address).toByte(), EVEN_PARITY_WAKEUP).toInt().inv().toByte()
                }
            }
        }
        // Vastust pole: oota lühidalt nagu päris liinil ja anna alla.
        Thread.sleep(NO_ANSWER_WAIT_MS.coerceAtMost(readTimeoutMs).coerceAtLeast(1).toLong())
        throw TimeoutException("Simulaator: moodul ei vasta")
    }

    override fun clearReceiveBuffer() {
        // Leaves the wakeup state alone, so a woken module stays attached.
        echoes.clear(); responses.clear(); rx = mutableListOf()
    }

    override fun setBaudRate(baudRate: Int) {
        // Matters only for the wakeup check in readByte; frames are answered at any speed.
        baud = baudRate
    }

    override fun close() { closed = true; echoes.clear(); responses.clear() }

    // ---------------------------------------------------------------- wakeup + raamid

    private fun frameComplete(): Boolean {
        // Needs at least the format byte and one more.
        if (rx.size < 2) return false
        val fmt = rx[0]
        // The low 6 bits give the length, and 0 means a length byte follows the header; bit 7 adds
        // two address bytes. E.g. fmt 0x83 needs 3 + 3 + 1 = 7 bytes, and fmt 0x80 with 5 in rx[3]
        // needs 4 + 5 + 1 = 10.
        val dataLen = fmt and 0x3F
        var i = if (fmt and 0x80 != 0) 3 else 1
        val length = if (dataLen == 0) {
            if (rx.size < i + 1) return false
            rx[i++]
        } else dataLen
        val need = i + length + 1 // kontrollsumma lõpus
        return rx.size >= need
    }

    private fun handleFrame(frame: List<Int>) {
        val fmt = frame[0]
        val addressed = fmt and 0x80 != 0
        val dst = if (addressed) frame[1] else null
        var i = if (addressed) 3 else 1
        val dataLen = fmt and 0x3F
        // The length counts the service byte, so the body is n - 1 bytes after it; a frame too
        // short for that yields an empty body.
        val n = if (dataLen == 0) frame[i++] else dataLen
        val service = frame[i++]
        val bodyLen = (n - 1).coerceAtLeast(0)
        val body = if (bodyLen > 0 && i + bodyLen <= frame.size) frame.subList(i, i + bodyLen).toList() else emptyList()

        val m = module
        if (m == null) { logger("Simulaator: raamile ei ole vastajat (moodul puudub)"); return }
        // Frames without addresses go to whichever module is woken; addressed ones must match its
        // address exactly.
        if (dst != null && dst != m.address) {
            logger("Simulaator: raam oli aadressile ${hex(dst)}, moodul on ${hex(m.address)}")
            return
        }
        handleService(m, service, body)
    }

    // ---------------------------------------------------------------- teenused

    private fun handleService(m: MockKwp2000Module, service: Int, body: List<Int>) {
        when (service) {
            SERVICE_START_SESSION -> {
                val sub = body.getOrElse(0) { 0 }
                val cfg = body.getOrNull(1)
                // A mode matches on its first byte; a null second value accepts any config byte,
                // even a missing one.
                val accept = m.sessionModes.any { it.first == sub && (it.second == null || it.second == cfg) }
                if (!accept) { negative(m, service, NAK_SUBFUNCTION_NOT_SUPPORTED); return }
                // Opening or closing a session resets the seed and unlock flags, so SecurityAccess
                // must be repeated afterwards.
                m.sessionOpen = true
                m.seedRequested = false
                m.securityUnlocked = false
                positive(m, service, listOf(sub))
            }
            SERVICE_STOP_SESSION -> {
                m.sessionOpen = false
                m.seedRequested = false
                m.securityUnlocked = false
                // Echoes the first body byte, or 0x01 when the body is empty.
                positive(m, service, listOf(body.getOrElse(0) { 0x01 }))
            }
            SERVICE_SECURITY_ACCESS -> handleSecurityAccess(m, body)
            SERVICE_READ_MEMORY -> handleReadMemory(m, body)
            SERVICE_TESTER_PRESENT -> {
                if (!m.sessionOpen) { negative(m, service, NAK_CONDITIONS_NOT_CORRECT); return }
                positive(m, service, listOf(body.getOrElse(0) { 0x00 }))
            }
            SERVICE_READ_IDENT -> {
                val sub = body.getOrElse(0) { 0 }
                if (!m.sessionOpen) { negative(m, service, NAK_CONDITIONS_NOT_CORRECT); return }
                if (sub != m.identSub) { negative(m, service, NAK_SUBFUNCTION_NOT_SUPPORTED); return }
                val ascii = m.ident.toByteArray(Charsets.US_ASCII).map { it.toInt() and 0xFF }
                // Vastuse ees kaks nullbaiti, seejärel ident ASCII-na.
                positive(m, service, listOf(0x00, 0x00) + ascii)
            }
            SERVICE_CLEAR_DTC -> {
                if (!m.sessionOpen) { negative(m, service, NAK_CONDITIONS_NOT_CORRECT); return }
                // Clearing needs exactly the configured clearBody.
                if (body != m.clearBody) { negative(m, service, NAK_REQUEST_OUT_OF_RANGE); return }
                m.dtc.clear()
                positive(m, service, emptyList())
            }
            SERVICE_READ_DTC_0X13, SERVICE_READ_DTC_0X18 -> {
                if (!m.sessionOpen) { negative(m, service, NAK_CONDITIONS_NOT_CORRECT); return }
                // Only the one DTC service and body the module is configured for is answered; the
                // other read service gets requestOutOfRange.
                if (service != m.dtcService || body != m.dtcRequestBody) {
                    negative(m, service, NAK_REQUEST_OUT_OF_RANGE); return
                }
                positive(m, service, dtcBody(m))
            }
            else -> negative(m, service, NAK_SERVICE_NOT_SUPPORTED)
        }
    }

    private fun handleReadMemory(m: MockKwp2000Module, body: List<Int>) {
        // Checks run in order (session, access mode, unlock, format, range), so the first failure
        // sets the NAK code.
        if (!m.sessionOpen) { negative(m, SERVICE_READ_MEMORY, NAK_CONDITIONS_NOT_CORRECT); return }
        if (m.memoryAccess == MockMemoryAccess.NONE) {
            negative(m, SERVICE_READ_MEMORY, NAK_SERVICE_NOT_SUPPORTED); return
        }
        if (m.memoryAccess == MockMemoryAccess.SECURITY_0X27 && !m.securityUnlocked) {
            negative(m, SERVICE_READ_MEMORY, NAK_SECURITY_ACCESS_DENIED); return
        }
        if (body.size < 4) { negative(m, SERVICE_READ_MEMORY, NAK_INVALID_FORMAT); return }
        // The address is three bytes, high byte first; e.g. 00 01 00 10 reads 16 bytes from 256,
        // needing memory of at least 272 bytes and maxMemoryBlock of at least 16.
        val address = (body[0] shl 16) or (body[1] shl 8) or body[2]
        val size = body[3]
        if (size == 0 || size > m.maxMemoryBlock || address < 0 || address + size > m.memory.size) {
            negative(m, SERVICE_READ_MEMORY, NAK_REQUEST_OUT_OF_RANGE); return
        }
        positive(m, SERVICE_READ_MEMORY, (address until address + size).map { m.memory[it].toInt() and 0xFF })
    }

    private fun handleSecurityAccess(m: MockKwp2000Module, body: List<Int>) {
        val sub = body.getOrElse(0) { 0 }
        if (!m.sessionOpen) { negative(m, SERVICE_SECURITY_ACCESS, NAK_CONDITIONS_NOT_CORRECT); return }
        when (sub) {
            0x41 -> { // requestSeed
                // The seed is always zero and the key bytes are not read; sendKey succeeds
                // whenever a seed was requested in this session.
                m.seedRequested = true
                positive(m, SERVICE_SECURITY_ACCESS, listOf(0x41, 0x00, 0x00))
            }
            0x42 -> { // sendKey
                if (!m.seedRequested) { negative(m, SERVICE_SECURITY_ACCESS, NAK_CONDITIONS_NOT_CORRECT); return }
                m.securityUnlocked = true
                positive(m, SERVICE_SECURITY_ACCESS, listOf(0x42))
            }
            else -> negative(m, SERVICE_SECURITY_ACCESS, NAK_SUBFUNCTION_NOT_SUPPORTED)
        }
    }

    /** DTC vastuse keha: olekubait, koodide arv ja iga kood (kolmikute korral ka põhjus). */
    private fun dtcBody(m: MockKwp2000Module): List<Int> {
        val out = mutableListOf<Int>()
        out.add(if (m.dtcTriplets) 0x88 else 0x08)
        // The count is one byte, but enqueue's limit caps a reply at 30 pairs or 20 triplets,
        // since 3 + 2·30 and 3 + 3·20 both reach 63.
        out.add(m.dtc.size and 0xFF)
        m.dtc.forEach { (code, failure) ->
            out.add((code shr 8) and 0xFF)
            out.add(code and 0xFF)
            if (m.dtcTriplets) out.add(failure and 0xFF)
        }
        return out
    }

    // ---------------------------------------------------------------- saatejärjekord

    private fun positive(m: MockKwp2000Module, service: Int, body: List<Int>) =
        enqueue(m, service or 0x40, body)

    // Carries 0x7F, then the rejected service and the reason code.
    private fun negative(m: MockKwp2000Module, service: Int, code: Int) =
        enqueue(m, 0x7F, listOf(service, code))

    private fun enqueue(m: MockKwp2000Module, serviceByte: Int, body: List<Int>) {
        val n = body.size + 1 // + teenusebait
        // The length must fit in the format byte's low 6 bits; a longer reply is only logged, so
        // the tester times out.
        if (n > 0x3F) { logger("Simulaator: vastus liiga pikk ($n)"); return }
        val frame = mutableListOf<Int>()
        // Every reply uses the addressed header: format, tester address 0xF1, then the module
        // address.
        frame.add(0x80 or n)             // fmt, aadressidega
        frame.add(TESTER_ADDRESS)
        frame.add(m.address and 0x7F)
        frame.add(serviceByte)
        frame.addAll(body)
        // Raami lõpus kontrollsumma.
        frame.add(frame.sum() and 0xFF)
        frame.forEach { responses.addLast(it.toByte()) }
        if (serviceByte == 0x7F) {
            logger("Simulaator: NAK päringule ${hex(body.getOrElse(0) { 0 })} (põhjus ${hex(body.getOrElse(1) { 0 })})")
        }
    }

    private fun hex(v: Int) = "%02X".format(v and 0xFF)

    companion object {
        private const val SYNC_BYTE = 0x55
        private const val KEYWORD_LSB = 0x6B // KW1
        private const val KEYWORD_MSB = 0x8F // KW2
        private const val TESTER_ADDRESS = 0xF1
        private const val EVEN_PARITY_WAKEUP = false
        // setBreak reads bits[1] as start, bits[2..9] as data and bits[10] as stop; bits[0] is not
        // checked.
        private const val BITS_PER_INIT = 11
        private const val WAKEUP_STEPS = 4
        private const val MAX_FRAME_BYTES = 80
        private const val NO_ANSWER_WAIT_MS = 350

        private const val SERVICE_START_SESSION = 0x10
        private const val SERVICE_READ_DTC_0X13 = 0x13
        private const val SERVICE_READ_DTC_0X18 = 0x18
        private const val SERVICE_CLEAR_DTC = 0x14
        private const val SERVICE_READ_MEMORY = 0x23
        private const val SERVICE_READ_IDENT = 0x1A
        private const val SERVICE_SECURITY_ACCESS = 0x27
        private const val SERVICE_TESTER_PRESENT = 0x3E
        private const val SERVICE_STOP_SESSION = 0x20

        private const val NAK_SERVICE_NOT_SUPPORTED = 0x11
        private const val NAK_SUBFUNCTION_NOT_SUPPORTED = 0x12
        private const val NAK_INVALID_FORMAT = 0x13
        private const val NAK_CONDITIONS_NOT_CORRECT = 0x22
        private const val NAK_REQUEST_OUT_OF_RANGE = 0x31
        private const val NAK_SECURITY_ACCESS_DENIED = 0x33
    }
}
