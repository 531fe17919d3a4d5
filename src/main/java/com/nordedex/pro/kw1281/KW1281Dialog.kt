package com.nordedex.pro.kw1281

// SKELETON: filled by the USB K-line work (issue 7).
class KW1281Dialog(private val kwpCommon: KwpCommon, private val controllerAddress: Int, private val logger: (String) -> Unit) {
    fun sendCustomBlock(bytes: List<Byte>): List<Byte>? = TODO("issue 7 $bytes")
}
