package com.nordedex.pro.kw1281

// SKELETON: filled by the USB K-line work (issue 7). Null / false means the ECU answered NAK.
class KW1281Dialog(private val kwpCommon: KwpCommon, private val controllerAddress: Int, private val logger: (String) -> Unit) {
    /** After wakeUp reported KW 1281: reads the ECU's ident blocks; returns the ident text. */
    fun connect(): String = TODO("issue 7")
    /** ACK exchange that keeps the link alive. */
    fun keepAlive(): Unit = TODO("issue 7")
    fun readFaultCodes(): List<FaultCode> = TODO("issue 7")
    fun clearFaultCodes(): List<FaultCode> = TODO("issue 7")
    fun groupRead(group: Int): Block = TODO("issue 7 $group")
    /** Sends a block of title + data and returns the answer's title + data. */
    fun sendCustomBlock(bytes: List<Byte>): List<Byte>? = TODO("issue 7 $bytes")
    fun login(code: Int, workshop: Int): Boolean = TODO("issue 7 $code $workshop")
    fun adaptationRead(channel: Int): Int? = TODO("issue 7 $channel")
    fun adaptationTest(channel: Int, value: Int): Int? = TODO("issue 7 $channel $value")
    fun adaptationSave(channel: Int, value: Int, workshop: Int): Int? = TODO("issue 7 $channel $value $workshop")
    fun readEeprom(address: Int, count: Int): List<Byte>? = TODO("issue 7 $address $count")
    fun readRomEeprom(address: Int, count: Int): List<Byte>? = TODO("issue 7 $address $count")
    fun securityAccess(): Boolean = TODO("issue 7")
    fun endCommunication(): Unit = TODO("issue 7")
}
