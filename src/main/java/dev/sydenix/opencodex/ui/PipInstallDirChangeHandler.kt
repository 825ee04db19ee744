package dev.sydenix.opencodex.ui

import java.io.File

/**
 * Receives each new working directory and returns at once without side effects.
 */
internal class PipInstallDirChangeHandler : suspend (File) -> Unit {

    // The new working directory is not needed here.
    override suspend fun invoke(dir: File) {
    }
}
