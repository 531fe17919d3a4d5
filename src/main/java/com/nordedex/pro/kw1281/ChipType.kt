package com.nordedex.pro.kw1281

/** USB-serial chip family of a K-line cable; it decides how [BreakController] sends a break. */
enum class ChipType { FTDI }
