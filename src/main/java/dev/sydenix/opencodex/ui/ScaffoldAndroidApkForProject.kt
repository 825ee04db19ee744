/*
 * Adds Android Gradle APK configuration files to a project on disk. Only when files were created
 * does it sync the disk into the database, detect the project profile again, reload the file tree
 * if that project is open, and log the added files.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.ProjectExecutionEngine
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import java.io.File

internal suspend fun OpenCodexViewModel.scaffoldAndroidApkForProject(
        profile: ProjectExecutionProfile,
        projectRoot: File
    ) {
        val created = ProjectExecutionEngine.scaffoldAndroidApkConfig(profile.projectName, projectRoot)
        // An empty result means no file was created, so nothing is synced or reloaded.
        if (created.isEmpty()) {
            appendOutputLog(
                "PROJECT-CONFIG",
                "Android Gradle configuration files already exist in '${profile.projectName}'.",
                LogLevel.INFO
            )
            return
        }

        projectFileRepository.syncDiskToRoom(profile.projectId, projectRoot)
        _outputProfile.value = ProjectExecutionEngine.detectProjectProfile(
            profile.projectId,
            profile.projectName,
            projectRoot
        )
        // Only the active project's tree is reloaded, and the current expanded paths are passed
        // along.
        if (_activeProjectId.value == profile.projectId) {
            loadProjectFiles(profile.rootPath, currentExpandedPaths.value)
        }
        appendOutputLog(
            "PROJECT-CONFIG",
            "Added Android Gradle APK scaffold (${created.size} file(s)): ${created.joinToString(", ")}",
            LogLevel.SUCCESS
        )
    }
