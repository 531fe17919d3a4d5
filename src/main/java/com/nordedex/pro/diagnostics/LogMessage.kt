/*
 * Holds one timestamped log line, with flags marking commands and errors.
 */
package com.nordedex.pro.diagnostics

data class LogMessage(
    val timestamp: String,
    val text: String,
    val isCommand: Boolean = false,
    val isError: Boolean = false
)
