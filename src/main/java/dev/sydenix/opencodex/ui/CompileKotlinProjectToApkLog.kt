package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.OutputLogEntry

internal suspend fun OpenCodexViewModel.compileKotlinProjectToApkLog(entry: OutputLogEntry, localLogs: MutableList<OutputLogEntry>) {
    // Keep per-run logs and central output log in sync.
    localLogs.add(entry)
    appendOutputLog(entry.tag, entry.message, entry.level)
}
