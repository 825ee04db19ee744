/*
 * Records a terminal log entry in the run's list and mirrors it to the output log.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.OutputLogEntry

internal suspend fun OpenCodexViewModel.appendTerminalLogEntry(
        runLogs: MutableList<OutputLogEntry>,
        entry: OutputLogEntry
    ) {
        runLogs += entry
        appendOutputLog(entry.tag, entry.message, entry.level)
    }
