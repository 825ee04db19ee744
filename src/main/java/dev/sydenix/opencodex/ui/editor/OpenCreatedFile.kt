/*
 * Opens a newly created project file in an editor tab by building a FileItem from its path and
 * passing it to openFileInTab.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import java.io.File

internal suspend fun openCreatedFile(
    project: Project,
    relativePath: String,
    openTabs: SnapshotStateList<OpenTab>,
    onLoadFileContent: suspend (String) -> String,
    activeTabIndex: MutableIntState,
) {
    val target = File(project.rootDir, relativePath)
    // Nothing is read from disk: size is 0, the modification time is now, and id and path are both
    // the absolute path.
    val item =
        FileItem(
            id = target.absolutePath,
            name = target.name,
            path = target.absolutePath,
            isDirectory = false,
            extension = target.extension,
            size = 0L,
            lastModified = System.currentTimeMillis(),
        )
    openFileInTab(openTabs, onLoadFileContent, activeTabIndex, item)
}
