/*
 * Closes the drawer, then passes the tab list, content loader and active-index state to
 * openFileInTab to show the chosen file.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.sydenix.opencodex.domain.model.FileItem

internal suspend fun closeDrawerAndOpenFile(
    drawerState: DrawerState,
    fileItem: FileItem,
    openTabs: SnapshotStateList<OpenTab>,
    onLoadFileContent: suspend (String) -> String,
    activeTabIndex: MutableIntState,
) {
    // close() suspends until the animation ends, and a cancellation here stops the file from
    // opening.
    drawerState.close()
    openFileInTab(
        openTabs = openTabs,
        onLoadFileContent = onLoadFileContent,
        activeTabIndexState = activeTabIndex,
        fileItem = fileItem,
    )
}
