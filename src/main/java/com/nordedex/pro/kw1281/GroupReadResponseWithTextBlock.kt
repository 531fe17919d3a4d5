/*
 * Parses a block body made of variable-length sub-blocks, each a three-byte header (type, data,
 * body length) followed by that many bytes. The init block walks the body once and keeps every
 * sub-block. For type 0x8D it also keeps the ASCII strings, split on byte 0x03. getText looks
 * those strings up by index, and toString concatenates the sub-blocks.
 */
package com.nordedex.pro.kw1281

class GroupReadResponseWithTextBlock(bytes: List<Byte>) : Block(bytes) {
    class SubBlock(val blockType: Int, val data: Int, val body: ByteArray) {
		override fun toString(): String {
			if (blockType == 0x8D) {
				val bodyStr = body.toString(Charsets.US_ASCII).replace(3.toChar(), '|')
				return "(%02X %02X %s)".format(blockType, data, bodyStr)
			} else {
				return "(%02X %02X%s)".format(blockType, data, Utils.dump(body.toList()))
			}
		}
	}

    val texts: List<String>
    val subBlocks: List<SubBlock>

    init {
        val texts     = mutableListOf<String>()
        val subBlocks = mutableListOf<SubBlock>()

        var bytesSubList = this.body
		while (bytesSubList.size > 2) {
			val triplet       = bytesSubList.take(3)
			val afterHeader = bytesSubList.drop(3)
			// The third header byte is the body length: header 8D 00 05 takes the next five bytes,
			// and a header claiming more bytes than remain throws.
			val size          = triplet[2].toInt() and 0xFF
			if (afterHeader.size < size)
				throw IllegalStateException("GroupReadResponseWithTextBlock body (${Utils.dumpBytes(this.body)}) contains extra bytes after sub-blocks.")
			val body          = afterHeader.take(size).toByteArray()
			bytesSubList      = afterHeader.drop(size)

			val subBlock      = SubBlock(triplet[0].toInt() and 0xFF, triplet[1].toInt() and 0xFF, body)
			subBlocks += subBlock

			if (subBlock.blockType == 0x8D)
				texts         += body.toString(Charsets.US_ASCII).split(3.toChar())
		}

        this.texts    = texts
        this.subBlocks = subBlocks
	}

    /**
     * Returns the text in quotes, or the bare index when it is out of range: with two texts,
     * getText(5) gives 5.
     */
    fun getText(id: Int): String =
		if (id >= 0 && id < texts.size) {
			"\"${texts[id]}\""
		} else {
			"$id"
		}

	override fun toString(): String {
		return subBlocks.joinToString("")
    }

}
