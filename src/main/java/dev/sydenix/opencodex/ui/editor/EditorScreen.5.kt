package dev.sydenix.opencodex.ui.editor

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.git.GitSourceControlSheet
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun intPassThroughA(it: Int): Int = it
private fun intPassThroughB(it: Int): Int = it

private fun requestAiPush(
    targetFilePath: String?, code: String,
    activeTab: OpenTab?, project: Project,
    openTabs: SnapshotStateList<OpenTab>,
    onResolveAiFilesForPush: ((List<Pair<String, String>>, Map<String, String>) -> List<Pair<String, String>>?)?,
    aiPushTargetFiles: MutableState<List<Pair<String, String>>>,
    showAiPushDialog: MutableState<Boolean>,
) {
    // Target path falls back in order: the explicit path, then the active tab's path relative to
    // the project root, then "src/Generated.kt".
    val cleanPath = targetFilePath ?: activeTab?.fileItem?.let {
        File(it.path).relativeTo(project.rootDir).path
    } ?: "src/Generated.kt"
    // Open tab contents keyed by project-relative path, falling back to the file name
    val currentFiles = openTabs.associate { tab ->
        val relPath = runCatching {
            // relativeTo throws when the file cannot be expressed relative to the root, so the
            // bare file name is used instead. Backslashes become '/' so keys match across
            // platforms. If two tabs map to the same key, associate keeps the later tab.
            File(tab.fileItem.path).relativeTo(project.rootDir).path.replace('\\', '/')
        }.getOrDefault(tab.fileItem.name)
        relPath to tab.textFieldValue.text
    }
    // A missing resolver, or one that returns null, pushes only the single generated file.
    val resolvedFiles = onResolveAiFilesForPush?.invoke(
        listOf(cleanPath to code), currentFiles,
    ) ?: listOf(cleanPath to code)
    aiPushTargetFiles.value = resolvedFiles
    showAiPushDialog.value = true
}

private fun requestAiPushForFiles(
    allFiles: List<Pair<String, String>>,
    openTabs: SnapshotStateList<OpenTab>,
    onResolveAiFilesForPush: ((List<Pair<String, String>>, Map<String, String>) -> List<Pair<String, String>>?)?,
    project: Project,
    aiPushTargetFiles: MutableState<List<Pair<String, String>>>,
    showAiPushDialog: MutableState<Boolean>,
) {
    val currentFiles = openTabs.associate { tab ->
        val relPath = runCatching {
            File(tab.fileItem.path).relativeTo(project.rootDir).path.replace('\\', '/')
        }.getOrDefault(tab.fileItem.name)
        relPath to tab.textFieldValue.text
    }
    // A null result from the resolver falls back to the unmodified list.
    val resolvedFiles = onResolveAiFilesForPush?.invoke(
        allFiles, currentFiles,
    ) ?: allFiles
    aiPushTargetFiles.value = resolvedFiles
    showAiPushDialog.value = true
}

private fun closeAiSheet(isAiSheetOpen: MutableState<Boolean>) {
    isAiSheetOpen.value = false
}

@Composable
private fun AnimatedVisibilityScope.EditorGitSheet(
    gitStatus: MutableState<GitRepositoryStatus>,
    stagedPaths: MutableState<Set<String>>,
    isGitSheetOpen: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    project: Project,
    gitManager: GitManager,
    snackbarHostState: SnackbarHostState,
) {
    val density = LocalDensity.current
    // A non-zero bottom IME inset means the keyboard is showing. The sheet then grows from 75% to
    // 95% of the height.
    val isImeVisible = WindowInsets.ime.getBottom(density) > 0
    val sheetHeightFraction = if (isImeVisible) 0.95f else 0.75f

    // Callbacks are remembered per coroutine scope and project
    val onToggleStaged = remember(coroutineScope, project) {
        { path: String ->
            stagedPaths.value = if (stagedPaths.value.contains(path)) {
                stagedPaths.value - path
            } else {
                stagedPaths.value + path
            }
            refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
        }
    }
    val onStageAll = remember(coroutineScope, project) {
            {
                // Adds every modified and untracked path to the existing staged set. Nothing
                // staged earlier is removed.
                val allPaths = gitStatus.value.modifiedFiles.map { it.relativePath }
                    .plus(gitStatus.value.untrackedFiles.map { it.relativePath })
                    .toSet()
                stagedPaths.value = stagedPaths.value + allPaths
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            }
        }
    val onUnstageAll = remember(coroutineScope, project) {
            {
                stagedPaths.value = emptySet()
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            }
        }
    val onRunGitAction = remember(coroutineScope, project) {
            {
                coroutineScope.launch {
                    val result = gitManager.commitAndPush(
                        project = project,
                        stagedPaths = stagedPaths.value,
                    )
                    // showSnackbar suspends until the snackbar is dismissed or times out. Clearing
                    // the staged set and refreshing therefore wait for it.
                    snackbarHostState.showSnackbar(result.message)
                    stagedPaths.value = emptySet()
                    refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
                }
                // An explicit Unit keeps the lambda's type as () -> Unit rather than returning the
                // Job.
                Unit
            }
        }
    val onRunGitActionWithMessage = remember(coroutineScope, project) {
            { commitMsg: String ->
                coroutineScope.launch {
                    val result = gitManager.commitAndPush(
                        project = project,
                        stagedPaths = stagedPaths.value,
                        message = commitMsg,
                    )
                    snackbarHostState.showSnackbar(result.message)
                    stagedPaths.value = emptySet()
                    refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
                }
                Unit
            }
        }
    val onRefresh = remember(coroutineScope, project) {
            {
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            }
        }
    // There are no keys, so this always writes to the holder captured on first composition.
    val onClose = remember { { isGitSheetOpen.value = false } }

    GitSourceControlSheet(
        gitStatus = gitStatus.value,
        stagedPaths = stagedPaths.value,
        onToggleStaged = onToggleStaged,
        onStageAll = onStageAll,
        onUnstageAll = onUnstageAll,
        onRunGitAction = onRunGitAction,
        onRunGitActionWithMessage = onRunGitActionWithMessage,
        onRefresh = onRefresh,
        onClose = onClose,
        modifier = Modifier.fillMaxHeight(sheetHeightFraction),
    )
}

private fun closeGitSheet(isGitSheetOpen: MutableState<Boolean>) {
    isGitSheetOpen.value = false
}

private fun readNewFileName(newFileName: MutableState<String>): String = newFileName.value
private fun writeNewFileName(newFileName: MutableState<String>, value: String) { newFileName.value = value }

private fun dismissEmptyNewFileDialog(showEmptyNewFileDialog: MutableState<Boolean>) {
    showEmptyNewFileDialog.value = false
}
