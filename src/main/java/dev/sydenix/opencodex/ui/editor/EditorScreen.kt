package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small no-op callbacks, state accessors for the screen's dialogs, tabs, find bar and
// git panel, and helpers that open a file into a tab, import picked files, refresh the
// git status and handle back navigation.
internal fun editorScreenLambda1Lambda0(it: Float) {}

internal fun editorScreenLambda3Lambda2() {}

internal fun editorScreenLambda5Lambda4(d: String, imgUrl: String, msgId: String?, onSuccess: (String) -> Unit) {}

internal fun editorScreenLambda7Lambda6(repo: String, branch: String, prTitle: String, prBody: String, commitMessage: String, stagedPathsParam: String) {}

internal fun editorScreenLambda9Lambda8() {}

internal fun editorScreenLambda11Lambda10() {}

internal fun editorScreenLambda13Lambda12() {}

/**
 * These accessors let each state holder be read and written under a descriptive name. They pass
 * straight through to value or intValue.
 */
private var MutableState<Boolean>.showPushGitHubDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showEmptyNewFileDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showEmptyNewFolderDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showCommandPalette: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showGoToLineDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showChangeLanguageDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showAiPushDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.aiPushTargetFiles: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.activeWordWrap: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableIntState.activeTabIndex: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<Boolean>.isFindReplaceOpen: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.findQuery: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.replaceQuery: String
    get() = value
    set(value) { this.value = value }

private var MutableIntState.currentMatchIndex: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<Boolean>.isAiSheetOpen: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isGitSheetOpen: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Set<String>>.stagedPaths: Set<String>
    get() = value
    set(value) { this.value = value }

private var MutableState<GitRepositoryStatus>.gitStatus: GitRepositoryStatus
    get() = value
    set(value) { this.value = value }

private var MutableState<Set<String>>.expandedPaths: Set<String>
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.importTargetDir: String
    get() = value
    set(value) { this.value = value }

private val State<List<CodeSnippet>>.snippets: List<CodeSnippet>
    get() = value

internal suspend fun openFileInTab(
    openTabs: SnapshotStateList<OpenTab>,
    onLoadFileContent: suspend (String) -> String,
    activeTabIndexState: androidx.compose.runtime.MutableIntState,
    fileItem: FileItem
) {
    // A path that is already open only switches to its tab. Nothing is reloaded, so any edits in
    // that tab are kept. Tabs match on the exact path string.
    val existingIndex = openTabs.indexOfFirst { it.fileItem.path == fileItem.path }
    if (existingIndex >= 0) {
        activeTabIndexState.activeTabIndex = existingIndex
        return
    }

    val content = onLoadFileContent(fileItem.path)
    val initialValue = TextFieldValue(content)
    val openTab = OpenTab(fileItem, initialValue).apply {
        // The loaded text is the first entry in the tab's history before the tab becomes visible.
        history.push(initialValue)
    }
    openTabs.add(openTab)
    // Set after the add, so lastIndex points at the new tab. If loading throws, no tab is added
    // and the selection stays as it was.
    activeTabIndexState.activeTabIndex = openTabs.lastIndex
}

internal fun editorScreenLambda82Lambda81(
    onImportSafFiles: ((String, List<Pair<String, android.net.Uri>>, (List<FileItem>) -> Unit) -> Unit)?,
    importTargetDirState: androidx.compose.runtime.MutableState<String>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    drawerState: DrawerState,
    openTabs: SnapshotStateList<OpenTab>,
    onLoadFileContent: suspend (String) -> String,
    activeTabIndexState: androidx.compose.runtime.MutableIntState,
    uris: List<Pair<String, android.net.Uri>>
) {
    // An empty pick or a missing import callback does nothing, and no tab is opened.
    if (uris.isNotEmpty() && onImportSafFiles != null) {
        onImportSafFiles(importTargetDirState.importTargetDir, uris) { importedFiles ->
            coroutineScope.launch {
                safImportFilesLauncherCoroutine(importedFiles, drawerState, openTabs, onLoadFileContent, activeTabIndexState)
            }
        }
    }
}

internal fun refreshGit(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    gitManager: GitManager,
    project: Project,
    stagedPathsState: androidx.compose.runtime.MutableState<Set<String>>,
    gitStatusState: androidx.compose.runtime.MutableState<GitRepositoryStatus>
) {
    coroutineScope.launch {
        // The staged set is read when the coroutine runs, not when refreshGit is called. The
        // finished status then replaces the whole gitStatus value.
        val status = gitManager.getRepositoryStatus(project.rootDir, stagedPathsState.stagedPaths)
        gitStatusState.gitStatus = status
    }
}

internal fun editorScreenLambda87Lambda86(
    drawerState: DrawerState,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onNavigateHome: () -> Unit,
    isGitSheetOpenState: androidx.compose.runtime.MutableState<Boolean>,
    isAiSheetOpenState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Back closes one layer per press, in this order: git sheet, AI sheet, drawer. Only when none
    // of them is open does it leave the screen.
    if (isGitSheetOpenState.isGitSheetOpen) {
        isGitSheetOpenState.isGitSheetOpen = false
    } else if (isAiSheetOpenState.isAiSheetOpen) {
        isAiSheetOpenState.isAiSheetOpen = false
    } else if (drawerState.isOpen) {
        // close() suspends while the drawer animates, so it needs a coroutine. The back handler
        // returns right away.
        coroutineScope.launch { drawerState.close() }
    } else {
        onNavigateHome()
    }
}
