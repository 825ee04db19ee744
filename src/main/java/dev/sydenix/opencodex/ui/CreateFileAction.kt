/*
 * Creates the named file under the given parent, or under the project root when the parent is
 * blank. It then adds both folders to the expanded paths, reloads the project tree with them and
 * syncs the active project.
 */
package dev.sydenix.opencodex.ui

import java.io.File

internal class CreateFileAction(private val parentPath: String, private val viewModel: OpenCodexViewModel, private val fileName: String, private val projectRootPath: String) {
    suspend fun execute() {
        val targetParent = if (parentPath.isBlank()) projectRootPath else parentPath
        viewModel.localProjectManager.createFile(targetParent, fileName)
        // When the parent is blank, both added paths are the root.
        viewModel.currentExpandedPaths.value = viewModel.currentExpandedPaths.value + projectRootPath + targetParent
        viewModel.loadProjectFiles(projectRootPath, viewModel.currentExpandedPaths.value)
        val pid = viewModel._activeProjectId.value
        // With no active project id, only the tree reload happens.
        if (pid.isNotBlank()) {
            viewModel.projectFileRepository.syncDiskToRoom(pid, File(projectRootPath))
        }
    }
}
