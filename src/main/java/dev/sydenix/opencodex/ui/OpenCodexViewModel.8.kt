package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.data.ai.AiCodePatcher
import dev.sydenix.opencodex.data.ai.PatchApplyResult
import dev.sydenix.opencodex.data.local.LocalProjectManager
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

data class FileConflictPrompt(
    val file: File,
    val relativePath: String,
    val currentContent: String,
    val proposedContent: String,
    val conflictMarkers: String,
    val projectRootPath: String,
    val messageId: String,
    val onConflictResolved: (String) -> Unit = {} // Will be set when showing modal
)

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    val localProjectManager = LocalProjectManager(application, viewModelScope)
    val projectFileRepository = ProjectFileRepository(application)
    internal val currentExpandedPaths = MutableStateFlow<Set<String>>(emptySet())
    internal val _activeProjectId = MutableStateFlow("")

    fun createFolder(parentPath: String, folderName: String, projectRootPath: String) {
        viewModelScope.launch {
            val newFolder = localProjectManager.createFolder(parentPath, folderName)
            
            if (newFolder?.exists() == true && projectRootPath.isNotBlank()) {
                syncDiskFilesToRoom(_activeProjectId.value, File(projectRootPath))
                loadProjectFiles(projectRootPath, currentExpandedPaths.value)
            }
        }
    }

    fun renameItem(path: String, newName: String, projectRootPath: String) {
        viewModelScope.launch {
            localProjectManager.renameFileOrFolder(path, newName)
            loadProjectFiles(projectRootPath, currentExpandedPaths.value)
            val pid = _activeProjectId.value
            if (pid.isNotBlank()) {
                projectFileRepository.syncDiskToRoom(pid, File(projectRootPath))
            }
        }
    }

    fun deleteItem(path: String, projectRootPath: String) {
        viewModelScope.launch {
            localProjectManager.deleteFileOrFolder(path)
            currentExpandedPaths.value = currentExpandedPaths.value - path
            loadProjectFiles(projectRootPath, currentExpandedPaths.value)
            val pid = _activeProjectId.value
            if (pid.isNotBlank()) {
                projectFileRepository.syncDiskToRoom(pid, File(projectRootPath))
            }
        }
    }

    // Resolves a single-file AI patch target relative to the project root.
    // If the exact path exists, we use it directly. Otherwise, for a bare file
    // name, we walk the project tree (skipping heavy/build dirs) to find the one
    // file with the same *name*, so the patcher edits the real file in place.
    internal fun resolveTargetFile(projectRootPath: String, relativePath: String): File {
        val cleanRel = relativePath.trim().trimStart(*charArrayOf()).replace('\\', '/')
        val rootDir = File(projectRootPath)
        val candidate = File(rootDir, cleanRel)
        if (candidate.exists()) return candidate

        if (!cleanRel.contains('/')) {
            val skip = setOf("", ".gradle", "build", "node_modules", "__pycache__")
            val matches = rootDir.walkTopDown()
                .onEnter { it == rootDir || it.name !in skip }
                .filter { it.isFile && it.name == cleanRel }
                .take(2)
                .toList()
            if (matches.size == 1) return matches.first()
        }
        return candidate
    }

    private fun isWithinRoot(rootDir: File, file: File): Boolean {
        val root = rootDir.canonicalFile
        val target = file.canonicalFile
        return target == root || target.startsWith(root)
    }

    fun applyAiFileChange(
        relativePath: String,
        content: String,
        projectRootPath: String,
        inMemoryCurrentContent: String? = null,
        onApplied: (PatchApplyResult) -> Unit
    ) {
        viewModelScope.launch {
            val targetFile = resolveTargetFile(projectRootPath, relativePath)
            if (!isWithinRoot(File(projectRootPath), targetFile)) return@launch
            val relPath = targetFile.relativeTo(File(projectRootPath)).path.replace('\\', '/')

            // Always prefer the in-memory open-tab content over what's on disk.
            // This ensures conflict markers are placed in the *current* (edited) file.
            val currentContent = when {
                inMemoryCurrentContent != null -> inMemoryCurrentContent
                targetFile.exists() -> targetFile.readText()
                else -> null
            }

            var patchResult = AiCodePatcher.applyPatch(currentContent, content, relPath)
            if (patchResult.success) {
                val success = localProjectManager.writeFile(patchResult.filePath, patchResult.mergedContent)
                if (success) {
                    syncDiskFilesToRoom(_activeProjectId.value, File(projectRootPath))
                    // Also sync the open tab content if it exists (same value here)
                    if (inMemoryCurrentContent != null) {
                        onAiFileModified(relPath, patchResult.mergedContent)
                    }
                }
                onApplied(patchResult)
            } else {
                _fileConflictPrompt.value = FileConflictPrompt(
                    file = targetFile,
                    relativePath = relPath,
                    currentContent = patchResult.currentContent,
                    proposedContent = patchResult.proposedContent,
                    conflictMarkers = patchResult.conflictMarkers,
                    projectRootPath = projectRootPath,
                    messageId = "",
                    onConflictResolved = { forcedContent ->
                        // Use the in-memory context content (which has the user's unsaved edits)
                        // not the disk content — this ensures the merge modal shows the correct current state
                        patchResult = AiCodePatcher.applyPatch(
                            inMemoryCurrentContent ?: patchResult.currentContent, forcedContent,
                            relPath
                        )
                        if (patchResult.success) {
                            localProjectManager.writeFile(patchResult.filePath, patchResult.mergedContent)
                            syncDiskFilesToRoom(_activeProjectId.value, File(projectRootPath))
                            onApplied(patchResult)
                        }
                    }
                )
            }
        }
    }

    /**
     * For every file block the AI produced we resolve the *current* content with
     * this priority:
     *   1. an open editor tab (its in-memory state is the freshest source of truth),
     *   2. otherwise the file on disk,
     *   3. otherwise null (a brand-new file).
     * Every block is then merged through [AiCodePatcher.applyPatch]; if the patch
     * does not succeed, the block's new content is used as is. The results are
     * returned so the caller can apply every file to its tab in a single pass.
     */
    fun resolveAiFileChangesForPush(
        projectRootPath: String,
        fileBlocks: List<Pair<String, String>>,
        openTabsByRelPath: Map<String, String> = emptyMap()
    ): List<Pair<String, String>> {
        val rootDir = File(projectRootPath)
        return fileBlocks.map { (relPath, newContent) ->
            val targetFile = resolveTargetFile(projectRootPath, relPath)
            val relKey = runCatching {
                targetFile.relativeTo(rootDir).path.replace('\\', '/')
            }.getOrElse { relPath.trim().trimStart(*charArrayOf()).replace('\\', '/') }

            // 1) freshest source: an open tab; 2) disk; 3) null = new file.
            val currentContent = openTabsByRelPath[relKey]
                ?: if (isWithinRoot(rootDir, targetFile) && targetFile.exists() && targetFile.isFile) targetFile.readText() else null

            val patch = AiCodePatcher.applyPatch(currentContent, newContent, relKey)
            val resolved = if (patch.success) patch.mergedContent else newContent
            relKey to resolved
        }
    }

    fun syncDiskFilesToRoom(projectId: String, rootDir: File) {
        viewModelScope.launch {
            projectFileRepository.syncDiskToRoom(projectId, rootDir)
        }
    }

}
