package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import kotlinx.coroutines.flow.Flow

@Composable
private fun RowScope.CommitAndPushLabel(selectedFiles: List<String>) {
    // "File" is used only for exactly one; zero reads "Commit & Push (0 Files)" and three reads
    // "Commit & Push (3 Files)".
    Text(
        text = "Commit & Push (${selectedFiles.size} ${if (selectedFiles.size == 1) "File" else "Files"})",
        color = Color.Black,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun DismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("Dismiss", color = Color.Gray)
    }
}

// Depth-first search for the first item that is not a directory.
private fun findFirstCodeFile(items: List<FileItem>): FileItem? {
    for (item in items) {
        if (!item.isDirectory) return item
        // A directory's whole subtree is searched before its later siblings, so a deeply nested
        // file can win over a file further down at the top level. Recursion depth equals the
        // folder nesting depth.
        val nested = findFirstCodeFile(item.children)
        if (nested != null) return nested
    }
    // Reached for an empty list or when every directory is empty, so callers must handle null.
    return null
}

// Re-invokes EditorScreen with the same arguments on recomposition.
@Composable
internal fun EditorScreenUpdate(
    project: Project,
    rootNodes: List<FileItem>,
    fontSize: Float,
    isFileTreeVisible: Boolean,
    isWordWrapEnabled: Boolean,
    openFiles: List<FileItem>,
    hasUnsavedChanges: Boolean,
    activeFilePath: String,
    aiSwitcherState: AiSwitcherState,
    onCreateFile: (Any?, Any?) -> Unit,
    onCreateFolder: (Any?, Any?) -> Unit,
    onRenameItem: (Any?, Any?) -> Unit,
    onMoveItem: (Any?, Any?) -> Unit,
    onContentChange: (Any?, Any?) -> Unit,
    onFileSelect: (Any?) -> Unit,
    onFolderToggle: (Any?) -> Unit,
    onDeleteItem: (Any?) -> Unit,
    repoMetadata: ProjectRepoMetadata,
    onContextMenuRequested: (Any?, Any?, Any?) -> Unit,
    onSaveSnapshot: (Any?, Any?, Any?) -> Unit,
    recentCommitMessages: List<String>,
    onShareProject: () -> Unit,
    onPushToGitHub: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    onSplitEditor: (Any?, Any?, Any?, Any?) -> Unit,
    onRenameRevision: (Any?, Any?) -> Unit,
    onPullFromGitHub: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    onSyncWithGitHub: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onSave: () -> Unit,
    onFileClose: () -> Unit,
    onResolveGitHubAuthUrl: () -> Unit,
    revisions: Flow<Any?>,
    onAiRequest: (Any?, Any?, Any?) -> Unit,
    onStatusChange: (Any?, Any?) -> Unit,
    onActiveFilePathChange: (Any?) -> Unit,
    onOpenSettings: () -> Unit,
    isGitHubConnected: Boolean,
    githubCommitLastLogin: Long,
    onConnectGitHub: () -> Unit,
    onDisconnectGitHub: () -> Unit,
    modifier: Modifier
) {
    // Arguments are passed by position, so their order must match EditorScreen's parameter list
    // exactly. Many callbacks share the same type, for example onCreateFile, onCreateFolder and
    // onRenameItem are all (Any?, Any?) -> Unit, so swapping two of them still compiles but wires
    // the wrong action.
    EditorScreen(
        project, rootNodes, fontSize, isFileTreeVisible, isWordWrapEnabled, openFiles,
        hasUnsavedChanges, activeFilePath, aiSwitcherState, onCreateFile, onCreateFolder,
        onRenameItem, onMoveItem, onContentChange, onFileSelect, onFolderToggle, onDeleteItem,
        repoMetadata, onContextMenuRequested, onSaveSnapshot, recentCommitMessages, onShareProject,
        onPushToGitHub, onSplitEditor, onRenameRevision, onPullFromGitHub,
        onSyncWithGitHub, onUndo,
        onRedo, 
        onSave,
        onFileClose, onResolveGitHubAuthUrl, revisions, onAiRequest, onStatusChange,
        onActiveFilePathChange, onOpenSettings, isGitHubConnected, githubCommitLastLogin,
        onConnectGitHub, onDisconnectGitHub, modifier
    )
}

// Re-invokes PushAllChangedFilesDialog with the same arguments on recomposition.
@Composable
internal fun PushAllChangedFilesDialogUpdate(
    result: ProjectGitHubFilesResult,
    projectName: String,
    owner: String,
    onDismiss: () -> Unit,
    onPush: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit
) {
    // Positional like EditorScreenUpdate: projectName and owner are both String, so swapping them
    // would compile unnoticed.
    PushAllChangedFilesDialog(result, projectName, owner, onDismiss, onPush)
}
