/*
 * Runs the KW1281 exchange with one woken controller: each command sends a block through sendBlock
 * and reads the answer through receiveBlock or receiveBlocks. Both share the counter, so every
 * received block is checked against the last one on the wire. Nothing here is locked; the counter
 * and byte stream take one exchange at a time.
 */
package com.nordedex.pro.kw1281

/**
 * KW1281 block dialog after [KwpCommon.wakeUp] reported KW 1281. A block is length, counter, title,
 * data, end byte 0x03; the receiver acknowledges every byte but the end byte with its complement, and
 * the counter grows by one with every block either side sends. Null / false means the ECU answered NAK.
 */
class KW1281Dialog(private val kwpCommon: KwpCommon, val controllerAddress: Int, private val logger: (String) -> Unit) {
    /** Counter of the last block on the wire; unknown until the ECU's first block. */
    private var counter: Int? = null

    /** After wakeUp reported KW 1281: reads the ECU's ident blocks; returns the ident text. */
    fun connect(): String = receiveBlocks().filter { it.title == ASCII_DATA }
        .joinToString(" / ") { String(it.body.toByteArray(), Charsets.US_ASCII).trim() }

    /** ACK exchange that keeps the link alive. */
    fun keepAlive() {
        // The ACK advances the counter; the controller's answer is read up to its closing ACK or
        // NAK.
        sendBlock(ACK)
        receiveBlocks()
    }

    fun readFaultCodes(): List<FaultCode> = faultCodes(FAULT_CODES_READ)
    fun clearFaultCodes(): List<FaultCode> = faultCodes(FAULT_CODES_DELETE)

    private fun faultCodes(title: Int): List<FaultCode> {
        sendBlock(title)
        val blocks = receiveBlocks()
        // receiveBlocks always ends with an ACK or NAK block, so last() always has a block; a NAK
        // becomes UnableToProceedException.
        if (blocks.last() is NakBlock) throw UnableToProceedException("Controller %02X refused the fault codes (NAK)".format(controllerAddress))
        return blocks.filterIsInstance<FaultCodesBlock>().flatMap { it.faultCodes }
    }

    /** The group's answer block; a NAK (no such group) comes back as a [NakBlock] and is not logged. */
    fun groupRead(group: Int): Block {
        // The group goes as one byte, so 256 is sent as 0.
        sendBlock(GROUP_READ, listOf(group.toByte()))
        return receiveBlock(logNak = false)
    }

    /** Sends a block of title + data and returns the answer's title + data. */
    fun sendCustomBlock(bytes: List<Byte>): List<Byte>? {
        // The first byte, masked to 0..255, is the title; the rest is data.
        sendBlock(bytes[0].toInt() and 0xFF, bytes.drop(1))
        val answer = receiveBlock()
        return if (answer is NakBlock) null else answer.bytes.subList(2, answer.bytes.size - 1)
    }

    fun login(code: Int, workshop: Int): Boolean {
        // Code as 2 bytes, workshop as 3, both high byte first.
        sendBlock(LOGIN, bytesOf(code, 2) + bytesOf(workshop, 3))
        return receiveBlock().title == ACK
    }

    fun adaptationRead(channel: Int): Int? = adaptation(ADAPTATION_READ, listOf(channel.toByte()))
    fun adaptationTest(channel: Int, value: Int): Int? = adaptation(ADAPTATION_TEST, listOf(channel.toByte()) + bytesOf(value, 2))
    fun adaptationSave(channel: Int, value: Int, workshop: Int): Int? =
        adaptation(ADAPTATION_SAVE, listOf(channel.toByte()) + bytesOf(value, 2) + bytesOf(workshop, 3))

    /** The channel's value from the 0xE6 answer: channel, value high, value low. */
    private fun adaptation(title: Int, data: List<Byte>): Int? {
        sendBlock(title, data)
        val b = receiveBlock()
        // Another title, or a body shorter than channel plus two value bytes, yields null.
        if (b.title != ADAPTATION_RESPONSE || b.body.size < 3) return null
        // E.g. body 05 01 2C gives 0x012C = 300.
        return (b.body[1].toInt() and 0xFF shl 8) or (b.body[2].toInt() and 0xFF)
    }

    fun readEeprom(address: Int, count: Int): List<Byte>? {
        // Count byte first, then the address as 2 bytes, high byte first.
        sendBlock(READ_EEPROM, listOf(count.toByte()) + bytesOf(address, 2))
        val b = receiveBlock()
        return if (b is ReadEepromResponseBlock || b is ReadRomEepromResponse) b.body else null
    }

    /** Asks for a seed (answered by a [SecurityAccessMode2Block]) and sends the key computed from it. */
    fun securityAccess(): Boolean {
        sendBlock(SECURITY_ACCESS)
        val seedBlock = receiveBlock() as? SecurityAccessMode2Block ?: return false
        // The first four body bytes, high first, e.g. 12 34 56 78 gives 0x12345678; a shorter body
        // gives a smaller seed.
        val seed = seedBlock.body.take(4).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
        sendBlock(SECURITY_ACCESS, bytesOf(securityKey(seed), 4))
        return receiveBlock().title == ACK
    }

    /**
     * No answer is read after END.
     */
    fun endCommunication() = sendBlock(END)

    /**
     * E.g. (0x1234, 3) gives 00 12 34.
     */
    private fun bytesOf(value: Int, n: Int): List<Byte> = (n - 1 downTo 0).map { (value shr (8 * it)).toByte() }

    /** Sends one block; the ECU complements every byte but the end byte. */
    private fun sendBlock(title: Int, data: List<Byte> = emptyList()) {
        // Follows the last block seen and wraps 0xFF to 0x00; before any block the first sent uses
        // 1.
        val next = ((counter ?: 0) + 1) and 0xFF
        counter = next
        // Length is data size plus 3 for counter, title and end byte, e.g. 2 data bytes give 5.
        for (b in listOf((data.size + 3).toByte(), next.toByte(), title.toByte()) + data) {
            kwpCommon.writeByte(b)
            kwpCommon.readComplement(b)
        }
        // The end byte is sent without waiting for a complement.
        kwpCommon.writeByte(END_BYTE)
    }

    /** Reads one block, complementing each byte but the end byte, and types it by its title. */
    private fun receiveBlock(logNak: Boolean = true): Block {
        val length = readAndAck().toInt() and 0xFF
        // Counter, title and end byte make length 3 the least possible.
        if (length < 3) throw IllegalStateException("Block length %02X is too short".format(length))
        val blockCounter = readAndAck().toInt() and 0xFF
        // With no counter yet, the first received block sets it, whatever its value.
        val expected = counter?.let { (it + 1) and 0xFF }
        if (expected != null && blockCounter != expected) {
            throw IllegalStateException("Block counter %02X, expected %02X".format(blockCounter, expected))
        }
        counter = blockCounter
        val bytes = mutableListOf(length.toByte(), blockCounter.toByte())
        // Length minus 2 covers title and data, e.g. length 3 reads the title only.
        repeat(length - 2) { bytes += readAndAck() }
        // The end byte is read without sending a complement.
        val end = kwpCommon.readByte()
        if (end != END_BYTE) throw IllegalStateException("Block end byte %02X, expected 03".format(end.toInt() and 0xFF))
        bytes += end
        val block = when (bytes[2].toInt() and 0xFF) {
            FAULT_CODES_RESPONSE -> FaultCodesBlock(bytes)
            GROUP_READ_RESPONSE -> GroupReadResponseBlock(bytes)
            GROUP_READ_RESPONSE_TEXT -> GroupReadResponseWithTextBlock(bytes)
            RAW_DATA_RESPONSE -> RawDataReadResponseBlock(bytes)
            READ_EEPROM_RESPONSE -> ReadEepromResponseBlock(bytes)
            READ_ROM_EEPROM_RESPONSE -> ReadRomEepromResponse(bytes)
            SECURITY_ACCESS_MODE2 -> SecurityAccessMode2Block(bytes)
            NAK -> NakBlock(bytes)
            else -> Block(bytes)
        }
        // groupRead passes logNak false, so a missing group does not fill the log.
        if (block is NakBlock && logNak) logger("Controller %02X answered NAK: %s".format(controllerAddress, block))
        return block
    }

    /** Blocks of one answer: each acknowledged until the ECU sends ACK or NAK. */
    private fun receiveBlocks(): List<Block> {
        val blocks = mutableListOf<Block>()
        while (true) {
            val block = receiveBlock()
            blocks += block
            if (block.title == ACK || block is NakBlock) return blocks
            // Every block before the last is acknowledged with an ACK block so the controller
            // sends the next.
            sendBlock(ACK)
        }
    }

    private fun readAndAck(): Byte {
        val b = kwpCommon.readByte()
        // E.g. 0x0F is answered with 0xF0.
        kwpCommon.writeByte(b.toInt().inv().toByte())
        return b
    }

    private companion object {
        const val ACK = 0x09
        const val NAK = 0x0A
        const val END = 0x06
        const val ASCII_DATA = 0xF6
        const val FAULT_CODES_READ = 0x07
        const val FAULT_CODES_DELETE = 0x05
        const val FAULT_CODES_RESPONSE = 0xFC
        const val GROUP_READ = 0x29
        const val GROUP_READ_RESPONSE = 0xE7
        const val GROUP_READ_RESPONSE_TEXT = 0x02
        const val RAW_DATA_RESPONSE = 0xF4
        const val LOGIN = 0x2B
        const val ADAPTATION_READ = 0x21
        const val ADAPTATION_TEST = 0x22
        const val ADAPTATION_SAVE = 0x2A
        const val ADAPTATION_RESPONSE = 0xE6
        const val READ_EEPROM = 0x19
        const val READ_EEPROM_RESPONSE = 0xEF
        const val READ_ROM_EEPROM_RESPONSE = 0xFD
        const val SECURITY_ACCESS = 0x3D
        const val SECURITY_ACCESS_MODE2 = 0xD7
        const val END_BYTE: Byte = 0x03

        /** Key the controller expects for a security-access seed. */
        fun securityKey(seed: Int): Int = Integer.rotateLeft(seed xor 0x5AA5C33C, 7) + 0x1D4E
    }
}
