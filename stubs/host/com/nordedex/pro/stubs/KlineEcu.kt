// Stand-in (test class path) for the KW1281 control units on the K-line of KlineCable: engine 01 at 10400
// baud and instrument cluster 17 at 9600 baud. Each wakes on its 5-baud address, sends sync and keywords
// at its own baud, keeps the block protocol (counters, complements, ACK/NAK) and answers from its own
// state: ident, fault memory, measuring groups following a drive cycle, adaptation channels behind a
// login (engine 27182, cluster 31415), EEPROM and ROM bytes, and a seed/key security access (cluster).
package com.nordedex.pro.stubs

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

internal class KlineEcu(
    val address: Int,
    val baud: Int,
    private val partNumber: String,
    private val component: String,
    private val loginCode: Int,
    /** Security access guards the EEPROM. */
    private val secured: Boolean,
    /** Fault memory: VAG number to status byte. */
    private val faults: MutableList<Pair<Int, Int>>,
    private val groups: Map<Int, () -> List<Int>>,
    private val adaptation: MutableMap<Int, Int>,
) {
    /** Sends a byte on the K-line, starting at the given time (ns). */
    var emit: (Int, Long) -> Unit = { _, _ -> }

    private enum class Phase { IDLE, KEYWORD, SENDING, RECEIVING }
    private var phase = Phase.IDLE
    private var counter = 0
    private var out = listOf<Int>()
    private var pos = 0
    private val incoming = mutableListOf<Int>()
    private val pending = ArrayDeque<List<Int>>()
    private var lastSent = listOf(ACK)
    private var lastHeard = 0L
    private var loggedIn = false
    private var unlocked = false
    private var seed = Random.nextInt()
    private var coding = 4500 + address
    private var workshop = 66
    private val eeprom = ByteArray(256) { 0xFF.toByte() }.also { e ->
        partNumber.toByteArray().copyInto(e)
        for ((i, v) in listOf(loginCode shr 8, loginCode, coding shr 8, coding).withIndex()) e[0x10 + i] = v.toByte()
    }
    private val rom = ByteArray(1024) { i -> (i * 0x1D xor (i shr 3) xor address).toByte() }

    fun reset() { phase = Phase.IDLE }

    /** Sync byte and keywords 01 8A (KW 1281) after the 5-baud address, from [at] on. */
    fun wake(at: Long) {
        phase = Phase.KEYWORD
        lastHeard = at
        emit(0x55, at)
        emit(0x01, at + 10_000_000)
        emit(0x8A, at + 15_000_000)
    }

    /** A byte from the tester, as this ECU's UART read it, fully arrived at [at]. */
    fun receive(b: Int, at: Long) {
        if (phase != Phase.IDLE && at - lastHeard > LINK_TIMEOUT_NS) phase = Phase.IDLE
        lastHeard = at
        when (phase) {
            Phase.IDLE -> Unit
            Phase.KEYWORD -> if (b == 0x75) {
                counter = 0
                loggedIn = false
                unlocked = false
                pending.clear()
                pending += identBlocks()
                send(pending.removeFirst(), at)
            } else phase = Phase.IDLE
            Phase.SENDING -> if (b == out[pos].inv() and 0xFF) { pos++; emitNext(at) } else phase = Phase.IDLE
            Phase.RECEIVING -> {
                incoming += b
                when {
                    incoming[0] < 3 -> phase = Phase.IDLE
                    incoming.size <= incoming[0] -> emit(b.inv() and 0xFF, at + GAP_NS)
                    b == 0x03 -> handle(at)
                    else -> phase = Phase.IDLE
                }
            }
        }
    }

    private fun send(block: List<Int>, at: Long) {
        lastSent = block
        counter = (counter + 1) and 0xFF
        out = listOf(block.size + 2, counter) + block + 0x03
        pos = 0
        phase = Phase.SENDING
        emitNext(at)
    }

    private fun emitNext(at: Long) {
        emit(out[pos], at + GAP_NS)
        if (pos == out.lastIndex) {
            phase = Phase.RECEIVING
            incoming.clear()
        }
    }

    private fun handle(at: Long) {
        val expected = (counter + 1) and 0xFF
        counter = incoming[1]
        val title = incoming[2]
        if (counter != expected) return send(listOf(NAK), at)
        when (title) {
            ACK -> send(pending.removeFirstOrNull() ?: listOf(ACK), at)
            NAK -> send(lastSent, at)
            0x06 -> phase = Phase.IDLE
            else -> {
                pending.clear()
                pending += answer(title, incoming.subList(3, incoming.size - 1).toList())
                send(pending.removeFirst(), at)
            }
        }
    }

    private fun answer(title: Int, d: List<Int>): List<List<Int>> {
        val ack = listOf(listOf(ACK))
        val nak = listOf(listOf(NAK))
        val channel = d.getOrNull(0) ?: -1
        return when (title) {
            0x00 -> identBlocks()
            0x07 -> faultBlocks()
            0x05 -> { faults.clear(); faultBlocks() }
            0x29 -> groups[channel]?.let { listOf(listOf(0xE7) + it()) } ?: nak
            0x2B -> if (d.size >= 2 && word(d, 0) == loginCode) { loggedIn = true; ack } else nak
            0x21 -> adaptation[channel]?.let { listOf(adaptationBlock(channel, it)) } ?: nak
            0x22 -> if (loggedIn && d.size >= 3 && channel in adaptation) listOf(adaptationBlock(channel, word(d, 1))) else nak
            0x2A -> if (loggedIn && d.size >= 6 && channel in adaptation) {
                adaptation[channel] = word(d, 1)
                // Channel 2 set to 0 resets the service counters (distance and days since service).
                if (channel == 2 && word(d, 1) == 0) { adaptation[40] = 0; adaptation[41] = 0 }
                workshop = (d[3] shl 16) or word(d, 4)
                listOf(adaptationBlock(channel, adaptation.getValue(channel)))
            } else nak
            0x19 -> if (!secured || unlocked) memory(0xEF, eeprom, d) else nak
            0x03 -> memory(0xFD, rom, d)
            0x3D -> when {
                !secured -> nak
                d.isEmpty() -> listOf(listOf(0xD7) + (3 downTo 0).map { (seed shr (8 * it)) and 0xFF })
                d.size == 4 && d.fold(0) { acc, b -> (acc shl 8) or b } == Integer.rotateLeft(seed xor 0x5AA5C33C, 7) + 0x1D4E -> {
                    unlocked = true
                    ack
                }
                else -> nak.also { seed = Random.nextInt() }
            }
            else -> nak
        }
    }

    private fun word(d: List<Int>, i: Int) = (d[i] shl 8) or d[i + 1]

    private fun identBlocks() = listOf(partNumber, component, "Coding %05d  WSC %05d".format(coding, workshop % 100_000))
        .map { listOf(0xF6) + it.map { c -> c.code } }

    private fun faultBlocks() = faults.ifEmpty { listOf(0xFFFF to 0x88) }.chunked(4)
        .map { chunk -> listOf(0xFC) + chunk.flatMap { (code, status) -> listOf(code shr 8, code and 0xFF, status) } }

    private fun adaptationBlock(channel: Int, value: Int) = listOf(0xE6, channel, (value shr 8) and 0xFF, value and 0xFF)

    private fun memory(title: Int, mem: ByteArray, d: List<Int>): List<List<Int>> {
        val count = d.getOrNull(0) ?: 0
        val from = if (d.size >= 3) word(d, 1) else mem.size
        if (count !in 1..32 || from + count > mem.size) return listOf(listOf(NAK))
        return listOf(listOf(title) + (from until from + count).map { mem[it].toInt() and 0xFF })
    }

    companion object {
        private const val ACK = 0x09
        private const val NAK = 0x0A
        private const val GAP_NS = 1_000_000L
        /** Without a byte from the tester for this long the ECU drops the link. */
        private const val LINK_TIMEOUT_NS = 2_000_000_000L

        /** Engine 01 and cluster 17 of one car, whose drive cycle starts now. */
        fun car(): List<KlineEcu> {
            val start = System.nanoTime()
            val t = { (System.nanoTime() - start) / 1e9 }
            val pedal = { 1 - cos(t() / 4) }
            val rpm = { 850 + 1250 * pedal() }
            val load = { 18 + 30 * pedal() }
            val speed = { 50 + 40 * sin(t() / 9) }
            val coolant = { min(90.0, 62 + t()) }
            fun v(id: Int, a: Int, b: Double) = listOf(id, a, b.roundToInt().coerceIn(0, 255))
            val maf = {
                val gs = rpm() * load() / 2400
                val b = (gs / 1.421).toInt()
                listOf(25, ((gs - 1.421 * b) * 182).roundToInt().coerceIn(0, 255), b)
            }
            val engine = KlineEcu(0x01, 10400, "06A906018KL", "1.8l R4/5V  MOTR S01", 27182, false,
                mutableListOf(16684 to 0xA3, 532 to 0x07),
                mapOf(
                    1 to { v(1, 200, rpm() / 40) + v(5, 10, coolant() + 100) + v(5, 10, 124 + 4 * sin(t() / 11)) + v(6, 100, 139 + 2.5 * sin(t() / 5)) },
                    2 to { v(1, 200, rpm() / 40) + v(15, 10, 12 + load() / 2) + maf() + v(7, 100, speed()) },
                    3 to { v(1, 200, rpm() / 40) + v(23, 100, (4 + 19 * pedal()) * 2.56) + v(2, 200, load() / 0.4) + v(18, 250, 100 + 0.9 * (4 + 19 * pedal())) }
                ),
                mutableMapOf(1 to 128, 5 to 30))
            val cluster = KlineEcu(0x17, 9600, "1J0920826KL", "KOMBI+IMMO   S01", 31415, true,
                mutableListOf(771 to 0x1D, 779 to 0x9E),
                mapOf(
                    1 to { v(7, 100, speed()) + v(1, 200, rpm() / 40) + v(19, 100, 42 - t() / 120) + v(5, 10, coolant() + 100) },
                    2 to { (123_456 + (t() / 36).toInt()).let { km -> listOf(36, km / 2560, km % 2560 / 10) } + v(6, 100, 139 + 2.5 * sin(t() / 5)) }
                ),
                mutableMapOf(2 to 1, 40 to 120, 41 to 210, 42 to 150, 43 to 300, 44 to 365, 45 to 1))
            return listOf(engine, cluster)
        }
    }
}
