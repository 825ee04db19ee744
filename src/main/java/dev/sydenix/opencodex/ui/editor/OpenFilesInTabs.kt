/*
 * Builds a file item for each imported file from its name, extension, size and modification time,
 * then opens it as a tab through openFileInTab. Each call shares the same tab list, content loader
 * and active-index state.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.sydenix.opencodex.domain.model.FileItem
import java.io.File

suspend fun openFilesInTabs(
    importedFiles: List<File>,
    drawerState: DrawerState,
    openTabs: SnapshotStateList<OpenTab>,
    onLoadFileContent: suspend (String) -> String,
    activeTabIndex: MutableIntState,
) {
    importedFiles.forEach { file ->
        // The absolute path serves both as the item's identifier and as its path.
        val item = FileItem(
            file.absolutePath,
            file.name,
            file.absolutePath,
            false,
            extension = file.extension,
            size = file.length(),
            lastModified = file.lastModified(),
        )
        openFileInTab(openTabs, onLoadFileContent, activeTabIndex, item)
    }
    // An empty import opens nothing and leaves the drawer as it was.
    if (importedFiles.isNotEmpty()) drawerState.close()
}
