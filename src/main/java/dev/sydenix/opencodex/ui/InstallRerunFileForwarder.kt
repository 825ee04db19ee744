package dev.sydenix.opencodex.ui

import java.io.File

/**
 * Receives each produced file and returns at once without side effects.
 */
internal class InstallRerunFileForwarder : suspend (File) -> Unit {

    // The produced file is not needed here.
    override suspend fun invoke(file: File) {
    }
}
