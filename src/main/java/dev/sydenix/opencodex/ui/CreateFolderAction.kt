/*
 * Creates a named folder under the given parent, or under the project root when the parent is
 * blank. It then expands the root, the parent and the new folder, reloads the tree, and syncs the
 * active project.
 */
package dev.sydenix.opencodex.ui

import java.io.File

internal class CreateFolderAction(private val parentPath: String, private val viewModel: OpenCodexViewModel, private val folderName: String, private val projectRootPath: String) {
    suspend fun execute() {
        val targetParent = if (parentPath.isBlank()) projectRootPath else parentPath
        val created = viewModel.localProjectManager.createFolder(targetParent, folderName)
        val addedPaths = buildSet {
            add(projectRootPath)
            add(targetParent)
            // When createFolder returns null, only the root and the parent get expanded.
            created?.let { add(it.path) }
        }
        viewModel.currentExpandedPaths.value += addedPaths
        viewModel.loadProjectFiles(projectRootPath, viewModel.currentExpandedPaths.value)
        val pid = viewModel._activeProjectId.value
        if (pid.isNotBlank()) {
            viewModel.projectFileRepository.syncDiskToRoom(pid, File(projectRootPath))
        }
    }
}
