package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import dev.sydenix.opencodex.core.editor.CodeFormatter
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NewFileNameField(newFileName: MutableState<String>) {
    OutlinedTextField(
        value = getNewFileName(newFileName),
        onValueChange = { setNewFileName(newFileName, it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("File name (e.g. main.py)") },
        singleLine = true
    )
}

@Composable
fun CreateFileButton(
    expandedPaths: MutableState<Set<String>>,
    project: Project,
    onCreateFile: (String, String) -> Unit,
    coroutineScope: CoroutineScope,
    onLoadFileContent: (String, String) -> Unit,
    newFileName: MutableState<String>,
    showEmptyNewFileDialog: MutableState<Boolean>,
    openTabs: SnapshotStateList<OpenTab>,
    activeTabIndex: MutableIntState
) {
    // Whitespace-only names do nothing and leave the dialog open. The trimmed name is what gets
    // created and opened.
    TextButton(onClick = {
        val fileName = getNewFileName(newFileName).trim()
        if (fileName.isNotBlank()) {
            // Always create in project root (parentPath = "")
            setExpandedPaths(expandedPaths, getExpandedPaths(expandedPaths) + project.rootPath)
            // The root path was added to the expanded set just above, so the new file shows in the
            // tree without expanding it by hand.
            onCreateFile("", fileName)
            setShowEmptyNewFileDialog(showEmptyNewFileDialog, false)
            coroutineScope.launch {
                // This runs in a coroutine launched after the create callback has returned and the
                // dialog has been hidden.
                openCreatedFile(project, fileName, openTabs, onLoadFileContent, activeTabIndex)
            }
        }
    }) { Text("Create") }
}

@Composable
fun CancelNewFileButton(showEmptyNewFileDialog: MutableState<Boolean>) {
    TextButton(onClick = { setShowEmptyNewFileDialog(showEmptyNewFileDialog, false) }) { Text("Cancel") }
}

private fun getNewFolderName(newFolderName: MutableState<String>): String = newFolderName.value

private fun setNewFolderName(newFolderName: MutableState<String>, name: String) {
    newFolderName.value = name
}

fun dismissNewFolderDialog(showEmptyNewFolderDialog: MutableState<Boolean>) {
    setShowEmptyNewFolderDialog(showEmptyNewFolderDialog, false)
}

@Composable
fun NewFolderNameField(newFolderName: MutableState<String>) {
    OutlinedTextField(
        value = getNewFolderName(newFolderName),
        onValueChange = { setNewFolderName(newFolderName, it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Folder name") },
        singleLine = true
    )
}

@Composable
fun CreateFolderButton(
    expandedPaths: MutableState<Set<String>>,
    project: Project,
    onCreateFolder: (String, String) -> Unit,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    newFolderName: MutableState<String>,
    showEmptyNewFolderDialog: MutableState<Boolean>
) {
    // Same rules as file creation: blank names are ignored and the trimmed name is used.
    TextButton(onClick = {
        val folderName = getNewFolderName(newFolderName).trim()
        if (folderName.isNotBlank()) {
            // Always create in project root (parentPath = "")
            setExpandedPaths(expandedPaths, getExpandedPaths(expandedPaths) + project.rootPath)
            onCreateFolder("", folderName)
            setShowEmptyNewFolderDialog(showEmptyNewFolderDialog, false)
            // The drawer is closed only after a non-blank create. Cancel leaves it as it is.
            coroutineScope.launch {
                closeDrawerAfterFolderCreate(drawerState)
            }
        }
    }) { Text("Create Folder") }
}

@Composable
fun CancelNewFolderButton(showEmptyNewFolderDialog: MutableState<Boolean>) {
    TextButton(onClick = { setShowEmptyNewFolderDialog(showEmptyNewFolderDialog, false) }) { Text("Cancel") }
}

private fun getFilesResult(filesResult: MutableState<ProjectGitHubFilesResult>): ProjectGitHubFilesResult = filesResult.value

private fun setFilesResult(filesResult: MutableState<ProjectGitHubFilesResult>, result: ProjectGitHubFilesResult) {
    filesResult.value = result
}

fun dismissPushGitHubDialog(showPushGitHubDialog: MutableState<Boolean>) {
    setShowPushGitHubDialog(showPushGitHubDialog, false)
}

fun pushFilesToGitHub(
    openTabs: SnapshotStateList<OpenTab>,
    onPushMultipleFilesToGitHub: ((String, String, List<Pair<String, String>>, String, String, Boolean) -> Unit)?,
    showPushGitHubDialog: MutableState<Boolean>,
    onSaveFile: (String, String) -> Unit,
    onPushFileToGitHub: (String, String, String, String, String, String) -> Unit,
    owner: String,
    repo: String,
    filesToPush: List<Pair<String, String>>,
    commitMsg: String,
    branch: String,
    createNew: Boolean
) {
    // The dialog is hidden before any save or push happens.
    setShowPushGitHubDialog(showPushGitHubDialog, false)
    // Save all dirty files first
    openTabs.forEach { tab ->
        if (tab.isDirty) {
            // Every dirty open tab is saved locally and marked clean before pushing. filesToPush
            // was built by the caller and is not rebuilt from these saves.
            onSaveFile(tab.fileItem.path, tab.textFieldValue.text)
            tab.isDirty = false
        }
    }
    // The batch callback is used when it is given. Otherwise each file gets its own call with the
    // same message and branch, and createNew is not passed on that path.
    if (onPushMultipleFilesToGitHub != null) {
        onPushMultipleFilesToGitHub(owner, repo, filesToPush, commitMsg, branch, createNew)
    } else {
        filesToPush.forEach { (path, content) ->
            onPushFileToGitHub(owner, repo, path, content, commitMsg, branch)
        }
    }
}

fun closeCommandPalette(showCommandPalette: MutableState<Boolean>) {
    setShowCommandPalette(showCommandPalette, false)
}

fun openGoToLine(showGoToLineDialog: MutableState<Boolean>) {
    setShowGoToLineDialog(showGoToLineDialog, true)
}

fun formatActiveTab(
    activeTab: OpenTab?,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // With no active tab nothing happens and no snackbar is shown.
    if (activeTab != null) {
        // The indent width is fixed at 4.
        val formatted = CodeFormatter.format(activeTab.textFieldValue.text, activeTab.fileItem.language, 4)
        activeTab.textFieldValue = activeTab.textFieldValue.copy(text = formatted)
        // The formatted text is not saved yet, so the tab counts as changed.
        activeTab.isDirty = true
        // The history gets the formatted value, pushed after it has been assigned.
        activeTab.history.push(activeTab.textFieldValue)
        coroutineScope.launch {
            showFormattedSnackbar(snackbarHostState, activeTab)
        }
    }
}

fun openChangeLanguageDialog(showChangeLanguageDialog: MutableState<Boolean>) {
    setShowChangeLanguageDialog(showChangeLanguageDialog, true)
}

fun toggleWordWrap(
    coroutineScope: CoroutineScope,
    activeWordWrap: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    setActiveWordWrap(activeWordWrap, !getActiveWordWrap(activeWordWrap))
    coroutineScope.launch {
        // The snackbar reads the state after the flip, so it reports the new setting.
        showWordWrapSnackbar(snackbarHostState, activeWordWrap)
    }
}

fun toggleFindReplace(isFindReplaceOpen: MutableState<Boolean>) {
    setIsFindReplaceOpen(isFindReplaceOpen, !getIsFindReplaceOpen(isFindReplaceOpen))
}

fun openAiSheet(isAiSheetOpen: MutableState<Boolean>) {
    setIsAiSheetOpen(isAiSheetOpen, true)
}
