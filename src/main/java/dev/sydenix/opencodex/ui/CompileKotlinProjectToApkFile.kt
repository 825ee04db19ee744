package dev.sydenix.opencodex.ui

import java.io.File

@Suppress("UNUSED_PARAMETER")
internal suspend fun compileKotlinProjectToApkFile(file: File) {
    // Intentionally empty: no action is taken for the file.
}
