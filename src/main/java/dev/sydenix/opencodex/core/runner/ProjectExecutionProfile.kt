/*
 * Holds a project's run-related facts: stack, languages, file counts, build-file flags, entry
 * files, APK files and quick commands.
 */
package dev.sydenix.opencodex.core.runner

import java.io.File

data class ProjectExecutionProfile(
    val projectId: String,
    val projectName: String,
    val rootPath: String,
    val stack: ProjectStack,
    val detectedLanguages: List<String>,
    val kotlinFileCount: Int,
    val totalFileCount: Int,
    val hasGradleWrapper: Boolean,
    val hasGradleBuildFile: Boolean,
    val hasAndroidManifest: Boolean,
    val entryFiles: List<String>,
    val existingApks: List<File>,
    val quickCommands: List<String>,
) {
    /**
     * Depends only on stack being KOTLIN_ANDROID; the Gradle and manifest flags are not consulted
     * here.
     */
    val isKotlinApkMode: Boolean
        get() = stack == ProjectStack.KOTLIN_ANDROID
}
