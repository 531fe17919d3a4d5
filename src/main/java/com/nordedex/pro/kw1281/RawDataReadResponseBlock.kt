/*
 * A Block whose toString shows its body with Utils.dumpDecimal after "Raw Data:".
 */
package com.nordedex.pro.kw1281

class RawDataReadResponseBlock(bytes: List<Byte>) : Block(bytes) {
    override fun toString(): String = "Raw Data:" + Utils.dumpDecimal(body)
}
