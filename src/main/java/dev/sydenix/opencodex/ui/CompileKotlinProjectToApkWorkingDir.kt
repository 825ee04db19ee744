package dev.sydenix.opencodex.ui

import java.io.File

@Suppress("UNUSED_PARAMETER")
internal suspend fun compileKotlinProjectToApkWorkingDir(dir: File) {
    // Intentionally empty: no action is taken for the new working directory.
}
