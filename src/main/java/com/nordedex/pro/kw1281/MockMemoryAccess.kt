package com.nordedex.pro.kw1281

/** How a simulated module answers readMemoryByAddress: not at all, freely, or after 0x27 seed/key. */
enum class MockMemoryAccess { NONE, OPEN, SECURITY_0X27 }
