/*
 * A Block kind for NAK replies that adds nothing to Block.
 */
package com.nordedex.pro.kw1281

class NakBlock(bytes: List<Byte>) : Block(bytes)
