/*
 * Holds one line of output log; unless given, the id is a fresh random UUID and the timestamp is
 * the current hour:minute:second, formatted with US locale.
 */
package dev.sydenix.opencodex.core.runner

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class OutputLogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()),
    val tag: String,
    val message: String,
    val level: LogLevel = LogLevel.INFO,
)
