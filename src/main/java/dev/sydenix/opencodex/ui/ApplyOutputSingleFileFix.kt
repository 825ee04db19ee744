/*
 * Applies one AI fix to a file in a profiled project, reading its current content from disk. If
 * the patch fails, it logs a warning and stops. If it succeeds, it writes the file, syncs storage,
 * detects the profile again and logs success.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.ProjectExecutionEngine
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.data.ai.AiCodePatcher
import dev.sydenix.opencodex.data.ai.PatchApplyResult

import java.io.File

internal suspend fun OpenCodexViewModel.applyOutputSingleFileFix(relativePath: String, profile: ProjectExecutionProfile, aiCode: String, onApplied: (PatchApplyResult) -> Unit) {
    val cleanRel = relativePath.trim().trimStart().replace('\\', '/')
    val file = resolveTargetFile(profile.rootPath, cleanRel)
    val existingContent = if (file.exists() && file.isFile) file.readText(Charsets.UTF_8) else null
    val patchResult = AiCodePatcher.applyPatch(existingContent, aiCode, cleanRel)
    // onApplied also gets the failed result, and nothing is written or synced in that case.
    if (!patchResult.success) {
        appendOutputLog("AI-FIX", "Skipped $cleanRel: ${patchResult.message}", LogLevel.WARN)
        onApplied(patchResult)
        return
    }
    file.parentFile?.mkdirs()
    file.writeText(patchResult.mergedContent, Charsets.UTF_8)
    val rootDir = File(profile.rootPath)
    projectFileRepository.syncDiskToRoom(profile.projectId, rootDir)
    // The output profile is detected again from the updated root directory after the sync.
    _outputProfile.value = ProjectExecutionEngine.detectProjectProfile(profile.projectId, profile.projectName, rootDir)
    // The tree is reloaded only when this profile belongs to the active project, so a fix to
    // another project does not replace the visible tree.
    if (_activeProjectId.value == profile.projectId) {
        loadProjectFiles(profile.rootPath, currentExpandedPaths.value)
    }
    appendOutputLog("AI-FIX", patchResult.message, LogLevel.SUCCESS)
    onApplied(patchResult)
}
