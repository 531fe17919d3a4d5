package com.nordedex.pro.diagnostics

enum class ConnectionMode { MOCK, BLUETOOTH, USB }
