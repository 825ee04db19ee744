/*
 * Relays every output log entry unchanged to the view model's output log.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.OutputLogEntry

/**
 * Usable directly as a suspending per-entry callback.
 */
internal class NpmInstallLogForwarder(
    private val viewModel: OpenCodexViewModel,
) : suspend (OutputLogEntry) -> Unit {

    override suspend fun invoke(entry: OutputLogEntry) {
        viewModel.appendOutputLog(entry.tag, entry.message, entry.level)
    }
}
