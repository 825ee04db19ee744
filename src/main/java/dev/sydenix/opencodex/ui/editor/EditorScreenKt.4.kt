package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.core.git.GitRepositoryStatus
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.syntax.Language
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun EditorScreenOpenGitSheet(
    isGitSheetOpen: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    gitManager: GitManager,
    project: Project,
    stagedPaths: MutableState<Set<String>>,
    gitStatus: MutableState<GitRepositoryStatus>
) {
    isGitSheetOpen.value = true
    EditorScreenRefreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
}

internal fun EditorScreenOpenPushGitHubDialog(showPushGitHubDialog: MutableState<Boolean>) {
    showPushGitHubDialog.value = true
}

internal fun EditorScreenCloseGoToLineDialog(showGoToLineDialog: MutableState<Boolean>) {
    showGoToLineDialog.value = false
}

internal fun EditorScreenGoToLine(activeTab: OpenTab, targetLine: Int) {
    val lines = activeTab.textFieldValue.text.split("\n")
    // Offset of the line start: lengths of the preceding lines plus one newline each.
    var targetPos = 0
    val lineCount = (targetLine - 1).coerceAtMost(lines.lastIndex)
    for (i in 0 until lineCount) {
        targetPos += lines[i].length + 1
    }
    // A collapsed selection moves the caret, and coercion keeps it inside the text.
    activeTab.textFieldValue = activeTab.textFieldValue.copy(
        selection = TextRange(targetPos.coerceIn(0, activeTab.textFieldValue.text.length))
    )
}

internal fun EditorScreenCloseChangeLanguageDialog(showChangeLanguageDialog: MutableState<Boolean>) {
    showChangeLanguageDialog.value = false
}

internal fun EditorScreenChangeLanguage(
    openTabs: SnapshotStateList<OpenTab>,
    activeTab: OpenTab,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    newLang: Language
) {
    val tabIdx = openTabs.indexOf(activeTab)
    // A tab missing from the list keeps its language, yet the snackbar still reports the change.
    if (tabIdx >= 0) {
        val currentTab = openTabs[tabIdx]
        currentTab.customLanguage = newLang
    }
    coroutineScope.launch {
        snackbarHostState.showSnackbar("Language changed to $newLang")
    }
}

internal fun EditorScreenCloseAiPushDialog(showAiPushDialog: MutableState<Boolean>) {
    showAiPushDialog.value = false
}

internal fun EditorScreenPushToGitHub(
    onPushMultipleFilesToGitHub: ((String, String, List<Pair<String, String>>, String, String, Boolean) -> Unit)?,
    onPushFileToGitHub: (String, String, String, String, String, String) -> Unit,
    owner: String,
    repo: String,
    files: List<Pair<String, String>>,
    msg: String,
    targetBranch: String,
    createNew: Boolean
) {
    // The multi-file handler is preferred whenever one is supplied.
    if (onPushMultipleFilesToGitHub != null) {
        onPushMultipleFilesToGitHub.invoke(owner, repo, files, msg, targetBranch, createNew)
    } else {
        // Without a multi-file handler only the first file is pushed.
        if (!files.isEmpty()) {
            val (firstPath, firstContent) = files[0]
            onPushFileToGitHub.invoke(owner, repo, firstPath, firstContent, msg, targetBranch)
        }
    }
}

@Composable
public fun PushAllChangedFilesDialog(
    filesResult: ProjectGitHubFilesResult,
    linkedRepo: String,
    currentBranch: String,
    onDismiss: () -> Unit,
    onPush: (String, String, List<Pair<String, String>>, String, String, Boolean) -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val preferencesManager = remember { PreferencesManager(context) }
    val savedToken by preferencesManager.githubTokenFlow.collectAsState("")
    val savedRepo by preferencesManager.updateRepoFlow.collectAsState("example-owner/example-repo")
    // The linked repo wins, then the saved one, then the placeholder.
    val defaultRepoValue = if (!linkedRepo.isBlank()) linkedRepo else if (savedRepo.isBlank()) "example-owner/example-repo" else savedRepo
    val repoInput = remember(defaultRepoValue) { mutableStateOf(defaultRepoValue) }
    // When the saved token emits a new value, the field resets and any typed value is lost.
    val tokenInput = remember(savedToken) { mutableStateOf(savedToken) }
    val isTokenVisible = remember { mutableStateOf(false) }
    val commitMessageInput = remember { mutableStateOf("chore: update files via OpenCodex") }
    val branchMode = remember { mutableIntStateOf(1) }
    // The suffix is the clock's last four digits, 0 to 9999; millis ending 1234567 give
    // "patch-4567".
    val customBranchName = remember { mutableStateOf("patch-" + System.currentTimeMillis() % 10000L) }
    // Keyed on emptiness only, so it falls back to all files only when nothing changed but the
    // project has files.
    val showAllFiles = remember(filesResult.changedFiles.isEmpty()) {
        mutableStateOf(filesResult.changedFiles.isEmpty() && !filesResult.allFiles.isEmpty())
    }
    // A new list here also resets the selection below to all of its paths.
    val displayedFiles = remember(showAllFiles.value, filesResult) {
        if (showAllFiles.value) filesResult.allFiles else filesResult.changedFiles
    }
    // Every displayed file starts out selected.
    val selectedPaths = remember(displayedFiles) {
        val paths = mutableStateListOf<String>()
        paths.addAll(displayedFiles.map { it.first })
        paths
    }
    // The key is a copy of the selection, so each toggle yields a new key and the filter re-runs.
    val selectedFiles = remember(selectedPaths.toList(), displayedFiles) {
        displayedFiles.filter { selectedPaths.contains(it.first) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PushAllChangedFilesDialogConfirmButton(
                selectedFiles, repoInput, coroutineScope, preferencesManager, tokenInput, currentBranch,
                onPush, branchMode, customBranchName, commitMessageInput
            )
        },
        dismissButton = {
            PushAllChangedFilesDialogDismissButton(onDismiss)
        },
        title = {
            PushAllChangedFilesDialogTitle(filesResult)
        },
        text = {
            PushAllChangedFilesDialogText(
                repoInput, tokenInput, coroutineScope, preferencesManager, displayedFiles, isTokenVisible,
                commitMessageInput, branchMode, currentBranch, customBranchName, showAllFiles, filesResult,
                selectedPaths
            )
        }
    )
}
