/*
 * Merges an AI-produced change into one project file and writes the merged text to disk. It then
 * adds the file's folder to the expanded set, reloads the file tree and syncs the active project
 * from disk. The patch result reaches onApplied whether or not the patch succeeded.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.data.ai.AiCodePatcher
import dev.sydenix.opencodex.data.ai.PatchApplyResult

import java.io.File

internal suspend fun OpenCodexViewModel.applyAiFileChange(relativePath: String, projectRootPath: String, inMemoryCurrentContent: String?, content: String, onApplied: (PatchApplyResult) -> Unit) {
    // Backslashes become forward slashes so Windows-style paths resolve the same way as the rest.
    val cleanRel = relativePath.trim().trimStart().replace('\\', '/')
    val file = resolveTargetFile(projectRootPath, cleanRel)
    // Always prefer the in-memory open-tab content over what's on disk.
    val existingContent = inMemoryCurrentContent ?: if (file.exists() && file.isFile) {
        file.readText(Charsets.UTF_8)
    } else {
        null
    }
    val patchResult = AiCodePatcher.applyPatch(existingContent, content, cleanRel)
    if (patchResult.success) {
        file.parentFile?.mkdirs()
        file.writeText(patchResult.mergedContent, Charsets.UTF_8)
        // The folder holding the file is added to the expanded set first, so the reload on the
        // next step shows that folder open.
        file.parentFile?.absolutePath?.let { absoluteDir ->
            currentExpandedPaths.value = currentExpandedPaths.value + absoluteDir
        }
        loadProjectFiles(projectRootPath, currentExpandedPaths.value)
        val pid = _activeProjectId.value
        // syncDiskToRoom is skipped when no project id is active.
        if (pid.isNotBlank()) {
            projectFileRepository.syncDiskToRoom(pid, File(projectRootPath))
        }
    }
    onApplied(patchResult)
}
