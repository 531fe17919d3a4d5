package com.nordedex.pro.diagnostics

/** kwp2000 is true while the link holds a KWP2000 session rather than KW1281 or OBD. */
data class ConnectionStatus(
    val isConnected: Boolean,
    val mode: ConnectionMode,
    val message: String = "",
    val kwp2000: Boolean = false
)
