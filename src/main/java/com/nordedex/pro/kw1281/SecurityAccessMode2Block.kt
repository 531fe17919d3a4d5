/*
 * A Block kind for security access mode 2 that adds nothing to Block.
 */
package com.nordedex.pro.kw1281

class SecurityAccessMode2Block(bytes: List<Byte>) : Block(bytes)
