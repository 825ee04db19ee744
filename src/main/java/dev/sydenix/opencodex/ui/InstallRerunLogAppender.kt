package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.OutputLogEntry

internal class InstallRerunLogAppender(
    private val model: OpenCodexViewModel,
) : suspend (OutputLogEntry) -> Unit {

    /**
     * Forwards tag, message and level unchanged to the view model's output log.
     */
    override suspend fun invoke(entry: OutputLogEntry) {
        model.appendOutputLog(entry.tag, entry.message, entry.level)
    }
}
