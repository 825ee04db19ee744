package dev.sydenix.opencodex.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.explorer.ProjectExplorer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

// Drawer sheet holding the project explorer, with the callbacks it wires up for files,
// folders, room storage and git refresh.
@Composable
private fun EditorScreenSheet(
    project: Project,
    activeTab: OpenTab?,
    onImportSafFiles: ((parentDir: String, sourcePaths: List<String>, defaultName: String?) -> String?)?,
    safImportFilesLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    projectFiles: List<FileItem>,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    onLoadFileContent: (FileItem, (String?) -> Unit) -> Unit,
    expandedPaths: MutableState<Set<String>>,
    onRefreshFiles: (Set<String>) -> Unit,
    onCreateFile: (String, String) -> Boolean,
    onCreateFolder: (String, String) -> Boolean,
    onRenameItem: (FileItem, String) -> Boolean,
    onDeleteItem: (FileItem) -> Boolean,
    roomFilesFlow: Flow<List<FileItem>>,
    onCreateFileInRoom: (projectId: String, parentId: String, name: String) -> Unit,
    onCreateDirectoryInRoom: (projectId: String, parentId: String) -> Unit,
    onDeleteFileInRoom: (fileId: String) -> Unit,
    onSyncRoomDisk: () -> Unit,
    gitStatus: MutableState<GitRepositoryStatus>,
    importTargetDir: MutableState<String>,
    openTabs: SnapshotStateList<OpenTab>,
    activeTabIndex: MutableIntState,
    gitManager: GitManager,
    stagedPaths: MutableState<Set<String>>,
    snackbarHostState: SnackbarHostState
) {
    // The drawer has a fixed width of 305 dp whatever the screen size.
    ModalDrawerSheet(
        modifier = Modifier.width(305.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        // selectedFilePath is null when no tab is active. The create callbacks pass the raw
        // parentPath on. A blank parentPath falls back to rootPath only when choosing which
        // folders to expand.
        ProjectExplorer(
            projectName = project.name,
            files = projectFiles,
            selectedFilePath = activeTab?.fileItem?.path,
            onFileClick = { file ->
                coroutineScope.launch {
                    // Runs in a coroutine on coroutineScope, so the click handler returns without
                    // waiting. drawerState and activeTabIndex are handed over so opening a file
                    // can also update the drawer and the selected tab.
                    openTab(
                        drawerState = drawerState,
                        fileItem = file,
                        openTabs = openTabs,
                        onLoadFileContent = onLoadFileContent,
                        activeTabIndex = activeTabIndex
                    )
                }
            },
            onFolderToggle = { folder ->
                val expanded = expandedPaths.value
                val newExpanded = if (expanded.contains(folder.path)) {
                    // Sets are replaced rather than mutated so that assigning expandedPaths.value
                    // is seen as a state change. The new set is also passed straight to
                    // onRefreshFiles.
                    expanded - folder.path
                } else {
                    // Adding a path that is already present leaves the set unchanged.
                    expanded + folder.path
                }
                expandedPaths.value = newExpanded
                onRefreshFiles(newExpanded)
            },
            onCreateFile = { parentPath, name ->
                // Expand the root and the target folder so the new entry is visible
                val resolvedParent = parentPath.ifBlank { project.rootPath }
                expandedPaths.value = expandedPaths.value + project.rootPath + resolvedParent
                onCreateFile(parentPath, name)
            },
            onCreateFolder = { parentPath, name ->
                val resolvedParent = parentPath.ifBlank { project.rootPath }
                expandedPaths.value = expandedPaths.value + project.rootPath + resolvedParent
                onCreateFolder(parentPath, name)
            },
            onRenameItem = onRenameItem,
            onDeleteItem = onDeleteItem,
            onRefresh = {
                onRefreshFiles(expandedPaths.value)
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            },
            gitStatus = gitStatus.value,
            onGitRefresh = { refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus) },
            onGitSync = {
                coroutineScope.launch {
                    // expandedPaths is passed so the file refresh after a sync keeps the folders
                    // the user has open.
                    syncGitAndRefresh(
                        gitManager = gitManager,
                        project = project,
                        onRefreshFiles = onRefreshFiles,
                        snackbarHostState = snackbarHostState,
                        coroutineScope = coroutineScope,
                        stagedPaths = stagedPaths,
                        gitStatus = gitStatus,
                        expandedPaths = expandedPaths
                    )
                }
            },
            project = project,
            roomFilesFlow = roomFilesFlow,
            onRoomCreateFile = { projectId, parentId, name ->
                onCreateFileInRoom(projectId, parentId, name)
            },
            onRoomCreateDirectory = { projectId, parentId ->
                onCreateDirectoryInRoom(projectId, parentId)
            },
            onRoomDeleteFile = onDeleteFileInRoom,
            onRoomSyncToDisk = onSyncRoomDisk,
            onImportSafFiles = onImportSafFiles?.let {
                { parentDir: String ->
                    importTargetDir.value = parentDir
                    safImportFilesLauncher.launch(arrayOf("*/*"))
                }
            }
        )
    }
}
