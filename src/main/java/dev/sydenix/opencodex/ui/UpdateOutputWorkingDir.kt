/*
 * Publishes the new working directory's absolute path as output state.
 */
package dev.sydenix.opencodex.ui

import java.io.File

internal suspend fun OpenCodexViewModel.updateOutputWorkingDir(
        newDir: File
    ) {
        _outputWorkingDir.value = newDir.absolutePath
    }
