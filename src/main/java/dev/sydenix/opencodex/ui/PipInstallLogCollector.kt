package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.OutputLogEntry

internal class PipInstallLogCollector(
    private val installLogs: MutableList<OutputLogEntry>,
    private val viewModel: OpenCodexViewModel,
) : suspend (OutputLogEntry) -> Unit {

    // Keeps each entry for later inspection and mirrors it to the output log.
    override suspend fun invoke(entry: OutputLogEntry) {
        // Stores the entry first, so installLogs keeps it even if appendOutputLog throws.
        installLogs.add(entry)
        viewModel.appendOutputLog(entry.tag, entry.message, entry.level)
    }
}
