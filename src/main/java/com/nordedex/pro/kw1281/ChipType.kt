package com.nordedex.pro.kw1281

// SKELETON: filled by the USB K-line work (issue 7).
enum class ChipType { FTDI }
