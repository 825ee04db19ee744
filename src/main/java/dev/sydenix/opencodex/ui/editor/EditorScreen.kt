/*
 * Builds a project's code-editor screen in Jetpack Compose. It has a navigation drawer with the
 * project explorer, a scaffold whose top bar opens output, the command palette, git, AI, push and
 * settings, and a body with a tab strip, find/replace bar, code editor, snippet accessory bar and
 * status bar. EditorScreen creates nearly all screen state as remembered MutableState objects and
 * hands the same objects to the scaffold, body, drawer, sheets and dialogs, so a flag set in one
 * place is read everywhere. Each open file is an OpenTab whose textFieldValue, isDirty flag and
 * history are changed in place by top-level helpers, and most helpers that change text set isDirty
 * and push the new value onto history. Git status is fetched on demand through refreshGit into one
 * shared state, and both push dialogs end in pushFilesToGitHub, which saves dirty tabs before
 * calling the push callbacks.
 */
package dev.sydenix.opencodex.ui.editor

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.AccentPrimary
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextSecondary
import dev.sydenix.opencodex.core.editor.CodeFormatter
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.core.syntax.Language
import dev.sydenix.opencodex.data.ai.PatchApplyResult
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.data.local.db.ProjectFileEntity
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.assistant.AiAssistantSheet
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import dev.sydenix.opencodex.ui.components.AiCommitAndPushDialog
import dev.sydenix.opencodex.ui.components.ChangeLanguageDialog
import dev.sydenix.opencodex.ui.components.CodeEditor
import dev.sydenix.opencodex.ui.components.CommandPaletteModal
import dev.sydenix.opencodex.ui.components.EditorActionBar
import dev.sydenix.opencodex.ui.components.EditorStatusBar
import dev.sydenix.opencodex.ui.components.FileExtensionIcon
import dev.sydenix.opencodex.ui.components.FindReplaceBar
import dev.sydenix.opencodex.ui.components.GoToLineDialog
import dev.sydenix.opencodex.ui.components.KeyboardAccessoryBar
import dev.sydenix.opencodex.ui.explorer.ProjectExplorer
import dev.sydenix.opencodex.ui.git.GitSourceControlSheet
import java.io.File
import kotlin.io.relativeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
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
 * These extension properties read and write the wrapped value under a descriptive name, so
 * `showEmptyNewFileDialog.showEmptyNewFileDialog = false` is the same as setting `.value = false`.
 * Each one applies to every MutableState of its type, not only to the state it is named after: any
 * MutableState<Boolean> has all the Boolean ones, and the MutableIntState ones below wrap intValue
 * the same way. The name at a call site is therefore a label and never a check of which state is
 * meant.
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
    // Tabs are identified by file path. Reopening a file that already has a tab only switches to
    // it and does not call onLoadFileContent, so unsaved edits in that tab are kept rather than
    // replaced by freshly loaded text.
    val existingIndex = openTabs.indexOfFirst { it.fileItem.path == fileItem.path }
    if (existingIndex >= 0) {
        activeTabIndexState.activeTabIndex = existingIndex
        return
    }

    // Only a new tab pays for loading. onLoadFileContent is a suspend callback, so this function
    // must itself be called from a coroutine.
    val content = onLoadFileContent(fileItem.path)
    val initialValue = TextFieldValue(content)
    // The loaded text is pushed as the tab's first history entry before the tab is added to the
    // list, so history starts from the file's unmodified content and every later push comes after
    // it.
    val openTab = OpenTab(fileItem, initialValue).apply {
        history.push(initialValue)
    }
    openTabs.add(openTab)
    // The new tab is appended, so right after add its index is lastIndex and it becomes the active
    // tab. Example: with two tabs open at 0 and 1, the new one lands at 2 and activeTabIndex
    // becomes 2.
    activeTabIndexState.activeTabIndex = openTabs.lastIndex
}

internal fun onSafFilesPicked(
    onImportSafFiles: ((String, List<android.net.Uri>, (List<java.io.File>) -> Unit) -> Unit)?,
    importTargetDirState: androidx.compose.runtime.MutableState<String>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    drawerState: DrawerState,
    openTabs: SnapshotStateList<OpenTab>,
    onLoadFileContent: suspend (String) -> String,
    activeTabIndexState: androidx.compose.runtime.MutableIntState,
    uris: List<android.net.Uri>
) {
    // A cancelled picker delivers an empty list, and a screen built without an import callback has
    // nowhere to send the files; both cases return without touching any state.
    if (uris.isNotEmpty() && onImportSafFiles != null) {
        // importTargetDir is read when the picker result arrives, not when the picker was
        // launched, so whichever caller last wrote it decides the destination. The explorer's
        // import writes the folder it was invoked on, while the empty-workspace button and
        // launchSafImport write an empty string first.
        onImportSafFiles(importTargetDirState.importTargetDir, uris) { importedFiles ->
            coroutineScope.launch {
                // The import callback's completion lambda is a plain function, so the imported
                // files are opened from a launched coroutine, with the same drawer, tab list,
                // loader and index state the pending-files effect in EditorScreen uses.
                openFilesInTabs(importedFiles, drawerState, openTabs, onLoadFileContent, activeTabIndexState)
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
    // The launched coroutine replaces gitStatus wholesale with the status GitManager computes for
    // the project root and the staged set read when the coroutine runs. Each stage and unstage
    // handler in the git sheet calls this afterwards, so the sheet's lists and the top-bar tint
    // follow the new selection once the coroutine completes.
    coroutineScope.launch {
        gitStatusState.gitStatus = gitManager.getRepositoryStatus(project.rootDir, stagedPathsState.stagedPaths)
    }
}

internal fun handleEditorBack(
    drawerState: DrawerState,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onNavigateHome: () -> Unit,
    isGitSheetOpenState: androidx.compose.runtime.MutableState<Boolean>,
    isAiSheetOpenState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Back closes one layer per press in a fixed priority: git sheet, then AI sheet, then drawer,
    // and only when none is open does it leave the screen. Example: with the drawer and both
    // sheets open, the first press closes the git sheet, the second the AI sheet, the third the
    // drawer, and the fourth calls onNavigateHome.
    if (isGitSheetOpenState.isGitSheetOpen) {
        isGitSheetOpenState.isGitSheetOpen = false
    } else if (isAiSheetOpenState.isAiSheetOpen) {
        isAiSheetOpenState.isAiSheetOpen = false
    } else if (drawerState.isOpen) {
        coroutineScope.launch { drawerState.close() }
    } else {
        onNavigateHome()
    }
}

/** Scaffold of the editor screen: top bar with project title, drawer toggle and actions, snackbar host and editor body. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreenScaffold(
    modifier: Modifier,
    project: Project,
    openTabs: SnapshotStateList<OpenTab>,
    activeTabIndex: MutableIntState,
    activeTab: OpenTab?,
    editorFontSizeSp: Float,
    activeWordWrap: MutableState<Boolean>,
    autoIndent: Boolean,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    onOpenOutput: () -> Unit,
    onOpenSettings: () -> Unit,
    onSaveFile: (String, String) -> Unit,
    onUpdateFontSize: (Float) -> Unit,
    showCommandPalette: MutableState<Boolean>,
    isGitSheetOpen: MutableState<Boolean>,
    gitManager: GitManager,
    stagedPaths: MutableState<Set<String>>,
    gitStatus: MutableState<GitRepositoryStatus>,
    isAiSheetOpen: MutableState<Boolean>,
    showPushGitHubDialog: MutableState<Boolean>,
    isFindReplaceOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    replaceQuery: MutableState<String>,
    currentMatchIndex: MutableIntState,
    showChangeLanguageDialog: MutableState<Boolean>,
    showGoToLineDialog: MutableState<Boolean>,
    showEmptyNewFileDialog: MutableState<Boolean>,
    showEmptyNewFolderDialog: MutableState<Boolean>,
    importTargetDir: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    onImportSafFiles: ((String, List<Uri>, (List<File>) -> Unit) -> Unit)?,
    safImportFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    snippets: State<List<CodeSnippet>>,
    snippetManager: SnippetManager,
) {
    // Every dialog and sheet flag is handed on to EditorScreenContent as the same MutableState
    // object, so a flag set by a top-bar button here is the one the body reads. The innerPadding
    // from the Scaffold must reach EditorScreenContent, or the body would draw under the top bar.
    Scaffold(
        modifier = modifier.testTag("editor_screen"),
        topBar = {
            TopAppBar(
                title = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = project.name,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Falls back to a placeholder subtitle when no tab is active, so the title
                        // keeps two rows either way.
                        Text(
                            text = activeTab?.fileItem?.name ?: "No file opened",
                            fontSize = 10.sp,
                            color = AccentCyan,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontFamily = JetBrainsMono
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = { coroutineScope.launch { drawerState.open() } },
                        modifier = Modifier.testTag("editor_drawer_toggle")
                    ) {
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = "Toggle Navigation Panel",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                actions = {
                    EditorTopBarActions(onOpenSettings, onOpenOutput, showPushGitHubDialog, showCommandPalette, isAiSheetOpen, isGitSheetOpen, coroutineScope, gitManager, project, gitStatus, stagedPaths)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        snackbarHost = { EditorSnackbar(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        EditorScreenContent(
            openTabs, activeTab, editorFontSizeSp, onSaveFile, coroutineScope, activeWordWrap, onUpdateFontSize,
            project, activeTabIndex, isFindReplaceOpen, findQuery, replaceQuery, currentMatchIndex, autoIndent,
            snackbarHostState, isAiSheetOpen, snippets, snippetManager, gitStatus, showChangeLanguageDialog,
            isGitSheetOpen, gitManager, stagedPaths, showGoToLineDialog, showEmptyNewFileDialog,
            showEmptyNewFolderDialog, onImportSafFiles, safImportFilesLauncher, drawerState, importTargetDir,
            innerPadding
        )
    }
}

// Action buttons of the editor top bar.
@Composable
private fun RowScope.EditorTopBarActions(
    onOpenSettings: () -> Unit,
    onOpenOutput: () -> Unit,
    showPushGitHubDialog: MutableState<Boolean>,
    showCommandPalette: MutableState<Boolean>,
    isAiSheetOpen: MutableState<Boolean>,
    isGitSheetOpen: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    gitManager: GitManager,
    project: Project,
    gitStatus: MutableState<GitRepositoryStatus>,
    stagedPaths: MutableState<Set<String>>
) {
    // Every action button is 38dp with a 20dp icon; the test tags give UI tests stable handles.
    // Output and settings are delegated to the caller through onOpenOutput and
    // onOpenSettings; this screen keeps no state for either.
    IconButton(
        onClick = onOpenOutput,
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_output_button")
    ) {
        Icon(Icons.Default.Terminal, contentDescription = "Output Logs", modifier = Modifier.size(20.dp))
    }
    IconButton(
        onClick = { showCommandPalette.value = true },
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_command_palette_button")
    ) {
        Icon(Icons.Default.Search, contentDescription = "Command Palette", modifier = Modifier.size(20.dp))
    }
    // The click lambda is remembered per coroutine scope and project. It reads the remembered
    // state objects through .value at click time, so it never acts on stale flags even though they
    // are not keys.
    val onGitClick = remember(coroutineScope, project) {
        {
            // This is a toggle: the tap that opens the sheet refreshes git status, while the tap
            // that closes it does not. The command palette and the status bar use openGitSheet or
            // openGitSheetAndRefresh instead, which always open and always refresh.
            isGitSheetOpen.value = !isGitSheetOpen.value
            if (isGitSheetOpen.value) {
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            }
        }
    }
    IconButton(
        onClick = onGitClick,
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_git_button")
    ) {
        // Highlight the Git icon while there are staged or modified files.
        val tint = if (gitStatus.value.isInitialized && (gitStatus.value.stagedFiles.isNotEmpty() || gitStatus.value.modifiedFiles.isNotEmpty())) AccentOrange else MaterialTheme.colorScheme.onSurface
        Icon(Icons.Default.AccountTree, contentDescription = "Git Source Control", modifier = Modifier.size(20.dp), tint = tint)
    }
    // Also a toggle of the shared isAiSheetOpen flag, the same object the action bar's AI button
    // flips and handleEditorBack clears.
    IconButton(
        onClick = { isAiSheetOpen.value = !isAiSheetOpen.value },
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_ai_button")
    ) {
        Icon(Icons.Default.Psychology, contentDescription = "AI Coding Assistant", modifier = Modifier.size(20.dp))
    }
    // This only raises the dialog flag; no push starts from this tap.
    // Only raises showPushGitHubDialog; no files are resolved or pushed from
    // this button.
    IconButton(
        onClick = { showPushGitHubDialog.value = true },
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_push_github_button")
    ) {
        Icon(Icons.Default.CloudUpload, contentDescription = "Push to GitHub", modifier = Modifier.size(20.dp))
    }
    IconButton(
        onClick = onOpenSettings,
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_settings_button")
    ) {
        Icon(Icons.Outlined.Settings, contentDescription = "Project Settings", modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun EditorSnackbar(
    snackbarHostState: SnackbarHostState
) {
    SnackbarHost(
        hostState = snackbarHostState
    )
}

/**
 * Entry composable of the editor. It owns the screen's state (tabs, active index, dialog and sheet
 * flags, find/replace queries, git status, staged paths, expanded folders, import target) and
 * passes the same state objects to EditorDrawerSheet, EditorScreenScaffold, EditorAiSheet and the
 * dialogs below. The default gitManager is remembered per project id, so another project gets a
 * fresh instance while recompositions of the same project reuse one.
 */
@Composable
fun EditorScreen(
    project: Project,
    projectFiles: List<FileItem>,
    snippetManager: SnippetManager,
    editorFontSizeSp: Float,
    wordWrap: Boolean,
    autoIndent: Boolean,
    onSendAiMessage: (String, String?, String?, String?, String?, Boolean) -> Unit,
    onClearAiChat: () -> Unit,
    onCancelAiGeneration: () -> Unit,
    isAiGenerating: Boolean,
    aiMessages: List<AiMessage>,
    aiSwitcherState: AiSwitcherState,
    activeAiModelName: String,
    isFreeAiProvider: Boolean,
    freeAiUnlockExpiryMs: Long,
    onGrantFreeAiUnlock: () -> Unit,
    onSwitchToFreeAi: () -> Unit,
    onApplyCodeToFile: (String, String, String?, (PatchApplyResult) -> Unit) -> Unit,
    onResolveAiFilesForPush: ((List<Pair<String, String>>, Map<String, String>) -> List<Pair<String, String>>?)?,
    onLoadFileContent: suspend (String) -> String,
    onSaveFile: (path: String, content: String) -> Unit,
    onUpdateFontSize: (Float) -> Unit,
    onRefreshFiles: (Set<String>) -> Unit,
    onCreateFile: (parentPath: String, name: String) -> Unit,
    onCreateFolder: (parentPath: String, name: String) -> Unit,
    onRenameItem: (FileItem, String) -> Unit,
    onDeleteItem: (FileItem) -> Unit,
    roomFilesFlow: Flow<List<ProjectFileEntity>>,
    onCreateFileInRoom: (projectId: String, parentPath: String, name: String) -> Unit,
    onCreateDirectoryInRoom: (projectId: String, parentPath: String, name: String) -> Unit,
    onDeleteFileInRoom: (ProjectFileEntity) -> Unit,
    onSyncRoomDisk: () -> Unit,
    onImportSafFiles: ((targetDir: String, uris: List<Uri>, onImported: (List<File>) -> Unit) -> Unit)?,
    onPushFileToGitHub: (String, String, String, String, String, String) -> Unit,
    onPushMultipleFilesToGitHub: ((String, String, List<Pair<String, String>>, String, String, Boolean) -> Unit)?,
    onCollectFilesForPush: suspend (openTabsByRelPath: Map<String, Pair<String, Boolean>>, gitChangedRelPaths: Set<String>) -> ProjectGitHubFilesResult,
    linkedRepo: String,
    onOpenOutput: () -> Unit,
    onOpenSettings: () -> Unit,
    onNavigateHome: () -> Unit,
    pendingFilesToOpen: List<String>,
    onClearPendingFilesToOpen: () -> Unit,
    gitManager: GitManager = remember(project.id) { GitManager() }
) {
    // Coroutines launched from click handlers run in this scope, which Compose cancels when
    // EditorScreen leaves composition, so snackbars, drawer animations and git refreshes still in
    // flight stop with the screen.
    val coroutineScope = rememberCoroutineScope()

    // File tree drawer state
    val drawerState = rememberDrawerState(DrawerValue.Open)

    // Editor state variables
    val openTabs = remember { mutableStateListOf<OpenTab>() }
    // The index starts at 0 even with no tabs open; activeTab below is read with getOrNull, so an
    // index past the end of the list means no active tab rather than an exception.
    val activeTabIndex = remember { mutableIntStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Dropdown and Dialog visibility states
    val showChangeLanguageDialog = remember { mutableStateOf(false) }
    val isGitSheetOpen = remember { mutableStateOf(false) }

    val isAiSheetOpen = remember { mutableStateOf(false) }

    // Git Status tracker
    val gitStatus = remember { mutableStateOf(GitRepositoryStatus(isInitialized = false)) }

    val showEmptyNewFileDialog = remember { mutableStateOf(false) }
    val showEmptyNewFolderDialog = remember { mutableStateOf(false) }
    // The typed names live across dialog openings: Create and Cancel only clear the dialog flag
    // and never reset the name, so reopening a dialog shows the last name entered.
    val newFileName = remember { mutableStateOf("") }
    val newFolderName = remember { mutableStateOf("") }
    val showCommandPalette = remember { mutableStateOf(false) }
    val showPushGitHubDialog = remember { mutableStateOf(false) }
    val expandedPaths = remember { mutableStateOf(emptySet<String>()) }
    // Keyed by the wordWrap argument: toggles from the palette or action bar persist across
    // recompositions, but a change of the wordWrap argument recreates the state from it and drops
    // the local toggle.
    val activeWordWrap = remember(wordWrap) { mutableStateOf(wordWrap) }
    val isFindReplaceOpen = remember { mutableStateOf(false) }
    val findQuery = remember { mutableStateOf("") }
    val replaceQuery = remember { mutableStateOf("") }
    val currentMatchIndex = remember { mutableIntStateOf(0) }
    // Collecting the manager's snippet flow as state recomposes the screen when the snippet list
    // changes, so the accessory bar's match lookup sees the current list.
    val snippets = snippetManager.snippets.collectAsState()

    // Persistent parent path for Android Storage Access Framework (SAF) imports
    val importTargetDir = remember { mutableStateOf("") }

    // OpenMultipleDocuments returns the picked content URIs, or an empty list when the user
    // cancels; the result lambda forwards them to onSafFilesPicked with the tab and drawer state
    // needed to open the imported files.
    val safImportFilesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        onSafFilesPicked(onImportSafFiles, importTargetDir, coroutineScope, drawerState, openTabs, onLoadFileContent, activeTabIndex, uris)
    }

    // Files imported from Home open in tabs as the explorer's own import opens them, then the queue is cleared.
    LaunchedEffect(pendingFilesToOpen) {
        // The effect restarts whenever a new list instance is supplied. onClearPendingFilesToOpen
        // runs only after all files are opened, so if the effect is cancelled midway the queue
        // stays for the next run; when clearing leads to an empty list, the restarted effect stops
        // at this guard.
        if (pendingFilesToOpen.isNotEmpty()) {
            openFilesInTabs(pendingFilesToOpen.map(::File), drawerState, openTabs, onLoadFileContent, activeTabIndex)
            onClearPendingFilesToOpen()
        }
    }

    // Paths the user has chosen in the git sheet. The set lives in this screen's state and is
    // passed to GitManager on every refresh and to commitStagedChanges on commit.
    val stagedPaths = remember { mutableStateOf(emptySet<String>()) }

    // getOrNull turns any out-of-range index into null, which shows the empty-workspace
    // placeholder. Example: with no tabs and index 0, activeTab is null; with three tabs and index
    // 1, it is the second tab.
    val activeTab = openTabs.getOrNull(activeTabIndex.intValue)

    val showGoToLineDialog = remember { mutableStateOf(false) }

    // State variables for AI to Editor integration popups
    val showAiPushDialog = remember { mutableStateOf(false) }
    // Shared with the push and resolve handlers as a MutableState.
    val aiPushTargetFiles = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }

    fun onSnippetSelected(snippet: CodeSnippet) {
        activeTab?.let { expandSnippet(it, snippet) }
    }

    fun openChangeLanguageDialog() {
        showChangeLanguageDialog.value = true
    }

    // Unlike the top-bar button, which toggles, this always opens the sheet and always refreshes,
    // so choosing Git in the command palette never closes a sheet that is already open.
    fun openGitSheet() {
        isGitSheetOpen.value = true
        refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
    }

    fun openGoToLineDialog() {
        showGoToLineDialog.value = true
    }

    fun openNewFileDialog() {
        showEmptyNewFileDialog.value = true
    }

    fun openNewFolderDialog() {
        showEmptyNewFolderDialog.value = true
    }

    fun launchSafImport() {
        importTargetDir.value = ""
        safImportFilesLauncher.launch(arrayOf("*/*"))
    }

    fun closeDrawer() {
        coroutineScope.launch {
            drawerState.close()
        }
    }

    // The handler is always enabled, so system back never leaves the screen directly;
    // handleEditorBack closes the topmost open layer first and navigates home only when nothing is
    // open.
    BackHandler {
        handleEditorBack(drawerState, coroutineScope, onNavigateHome, isGitSheetOpen, isAiSheetOpen)
    }

    // The AI sheet is a sibling drawn after the drawer and aligned to the bottom end, so it
    // overlays both the drawer and the scaffold, unlike the git sheet, which lives inside the
    // editor body.
    Box(modifier = Modifier.fillMaxSize()) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                EditorDrawerSheet(
                    project, activeTab, onImportSafFiles, safImportFilesLauncher, projectFiles, coroutineScope,
                    drawerState, onLoadFileContent, expandedPaths, onRefreshFiles, onCreateFile, onCreateFolder,
                    onRenameItem, onDeleteItem, roomFilesFlow, onCreateFileInRoom, onCreateDirectoryInRoom,
                    onDeleteFileInRoom, onSyncRoomDisk, gitStatus, importTargetDir, openTabs, activeTabIndex,
                    gitManager, stagedPaths, snackbarHostState
                )
            }
        ) {
            EditorScreenScaffold(
                Modifier, project, openTabs, activeTabIndex, activeTab, editorFontSizeSp, activeWordWrap,
                autoIndent, coroutineScope, drawerState, onOpenOutput, onOpenSettings, onSaveFile,
                onUpdateFontSize, showCommandPalette, isGitSheetOpen, gitManager, stagedPaths, gitStatus,
                isAiSheetOpen, showPushGitHubDialog, isFindReplaceOpen, findQuery, replaceQuery,
                currentMatchIndex, showChangeLanguageDialog, showGoToLineDialog, showEmptyNewFileDialog,
                showEmptyNewFolderDialog, importTargetDir, snackbarHostState, onImportSafFiles,
                safImportFilesLauncher, snippets, snippetManager
            )
        }

        // AI Right Sidebar Sheet Overlay, sliding in and out by its full width
        AnimatedVisibility(
            visible = isAiSheetOpen.value,
            modifier = Modifier.align(Alignment.BottomEnd),
            // The offset is the full width, so the sheet starts and ends fully off the right edge.
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it }
        ) {
            // The AnimatedVisibility receiver is passed on as animatedVisibilityScope, and
            // activeTab is the value read in this composition, so the sheet's send, insert and
            // apply actions act on whichever tab was active when it last recomposed.
            EditorAiSheet(
                aiMessages = aiMessages,
                isAiGenerating = isAiGenerating,
                activeAiModelName = activeAiModelName,
                isFreeAiProvider = isFreeAiProvider,
                freeAiUnlockExpiryMs = freeAiUnlockExpiryMs,
                aiSwitcherState = aiSwitcherState,
                onGrantFreeAiUnlock = onGrantFreeAiUnlock,
                onSwitchToFreeAi = onSwitchToFreeAi,
                onSendAiMessage = onSendAiMessage,
                onCancelAiGeneration = onCancelAiGeneration,
                onClearAiChat = onClearAiChat,
                coroutineScope = coroutineScope,
                project = project,
                onApplyCodeToFile = onApplyCodeToFile,
                onResolveAiFilesForPush = onResolveAiFilesForPush,
                snackbarHostState = snackbarHostState,
                openTabs = openTabs,
                aiPushTargetFiles = aiPushTargetFiles,
                showAiPushDialog = showAiPushDialog,
                isAiSheetOpen = isAiSheetOpen,
                animatedVisibilityScope = this,
                activeTab = activeTab
            )
        }
    }

    // The palette is always composed and shown through isOpen. Its word-wrap action uses the
    // three-argument toggleWordWrap, which shows a snackbar, while the action bar flips
    // activeWordWrap directly without one; its Git action uses openGitSheet, which always opens
    // and refreshes.
    CommandPaletteModal(
        isOpen = showCommandPalette.value,
        onDismiss = { closeCommandPalette(showCommandPalette) },
        onGoToLine = { openGoToLineDialog() },
        onFormatDocument = { formatActiveTab(activeTab, coroutineScope, snackbarHostState) },
        onChangeLanguage = { openChangeLanguageDialog() },
        onToggleWordWrap = { toggleWordWrap(coroutineScope, activeWordWrap, snackbarHostState) },
        onToggleFindReplace = { toggleFindReplace(isFindReplaceOpen) },
        onOpenAiAssistant = { openAiSheet(isAiSheetOpen) },
        onOpenGit = { openGitSheet() },
        onOpenPushGitHub = { openPushGitHubDialog(showPushGitHubDialog) },
        onOpenSettings = onOpenSettings
    )

    // Both dialogs need a tab, so they are composed only while one is active; setting their flags
    // with no file open shows nothing.
    if (activeTab != null) {
        // totalLines counts newline-separated pieces, so a trailing newline adds an empty last
        // line. Example: "a\nb" gives 2, "a\nb\n" gives 3, and an empty file gives 1.
        GoToLineDialog(
            isOpen = showGoToLineDialog.value,
            totalLines = activeTab.textFieldValue.text.split("\n").size,
            onDismiss = { closeGoToLineDialog(showGoToLineDialog) },
            onConfirmLine = { goToLine(activeTab, it) }
        )
        ChangeLanguageDialog(
            isOpen = showChangeLanguageDialog.value,
            currentLanguage = activeTab.effectiveLanguage,
            onDismiss = { closeChangeLanguageDialog(showChangeLanguageDialog) },
            onSelectLanguage = { changeTabLanguage(openTabs, activeTab, coroutineScope, snackbarHostState, it) }
        )
    }

    // The dialog exists only while its flag is true; tapping outside, Cancel and a successful
    // Create all clear that same flag.
    if (showEmptyNewFileDialog.value) {
        AlertDialog(
            onDismissRequest = { dismissEmptyNewFileDialog(showEmptyNewFileDialog) },
            title = { Text("New File") },
            text = { NewFileNameField(newFileName) },
            confirmButton = {
                CreateFileButton(expandedPaths, project, onCreateFile, coroutineScope, onLoadFileContent, newFileName, showEmptyNewFileDialog, openTabs, activeTabIndex)
            },
            dismissButton = { CancelNewFileButton(showEmptyNewFileDialog) }
        )
    }

    if (showEmptyNewFolderDialog.value) {
        AlertDialog(
            onDismissRequest = { dismissNewFolderDialog(showEmptyNewFolderDialog) },
            title = { Text("New Folder") },
            text = { NewFolderNameField(newFolderName) },
            confirmButton = {
                CreateFolderButton(expandedPaths, project, onCreateFolder, coroutineScope, drawerState, newFolderName, showEmptyNewFolderDialog)
            },
            dismissButton = { CancelNewFolderButton(showEmptyNewFolderDialog) }
        )
    }

    // produceState runs its block once each time this branch enters composition, so closing and
    // reopening the dialog collects the files again. While onCollectFilesForPush runs the value is
    // null and nothing is drawn, so the dialog appears only after the file list is ready.
    if (showPushGitHubDialog.value) {
        // The push dialog lists the project's files with the open tabs' text, keyed by relative path.
        val filesResult by produceState<ProjectGitHubFilesResult?>(null) {
            // Keys are paths relative to the project root with backslashes turned into slashes.
            // Example: with root /p, a tab at /p/src/A.kt becomes "src/A.kt", mapped to a pair of
            // its current text and its isDirty flag.
            val openTabsByRelPath = openTabs.associate { tab ->
                File(tab.fileItem.path).relativeTo(project.rootDir).path.replace('\\', '/') to (tab.textFieldValue.text to tab.isDirty)
            }
            // The changed set is the union of staged, modified and untracked relative paths from
            // whatever gitStatus last held; no refresh happens here, so it reflects the most
            // recent refreshGit result.
            val changed = gitStatus.value.run { stagedFiles + modifiedFiles + untrackedFiles }.map { it.relativePath }.toSet()
            value = onCollectFilesForPush(openTabsByRelPath, changed)
        }
        // This resolves to the public PushAllChangedFilesDialog overload that takes a
        // ProjectGitHubFilesResult. Its confirm action goes through pushFilesToGitHub, which
        // receives showPushGitHubDialog as the flag to clear.
        filesResult?.let { result ->
            PushAllChangedFilesDialog(
                result, linkedRepo, gitStatus.value.currentBranch,
                { dismissPushGitHubDialog(showPushGitHubDialog) },
                { owner, repo, files, msg, branch, createNew ->
                    pushFilesToGitHub(openTabs, onPushMultipleFilesToGitHub, showPushGitHubDialog, onSaveFile, onPushFileToGitHub, owner, repo, files, msg, branch, createNew)
                }
            )
        }
    }

    // Always composed and controlled by isOpen. targetFiles is whatever requestAiPush or
    // requestAiPushForFiles last stored, and both store the files before raising showAiPushDialog.
    // Confirming passes showAiPushDialog to pushFilesToGitHub, so this is the dialog that closes.
    AiCommitAndPushDialog(
        isOpen = showAiPushDialog.value,
        targetFiles = aiPushTargetFiles.value,
        defaultOwnerRepo = linkedRepo,
        currentBranch = gitStatus.value.currentBranch,
        onDismiss = { closeAiPushDialog(showAiPushDialog) },
        onConfirmPush = { owner, repo, files, msg, branch, isNew ->
            pushFilesToGitHub(openTabs, onPushMultipleFilesToGitHub, showAiPushDialog, onSaveFile, onPushFileToGitHub, owner, repo, files, msg, branch, isNew)
        }
    )
}

private fun closeAiSheet(isAiSheetOpen: MutableState<Boolean>) {
    isAiSheetOpen.value = false
}

/**
 * Connects AiAssistantSheet to the active tab: file name, language, full text and current
 * selection are read from the tab on each recomposition and sent with every message, and the
 * sheet's insert, apply and push requests are routed to the helpers below. The sheet takes 96% of
 * the height it is given while the keyboard shows and 78% otherwise.
 */
@Composable
private fun EditorAiSheet(
    aiMessages: List<AiMessage>,
    isAiGenerating: Boolean,
    activeAiModelName: String,
    isFreeAiProvider: Boolean,
    freeAiUnlockExpiryMs: Long,
    aiSwitcherState: AiSwitcherState,
    onGrantFreeAiUnlock: () -> Unit,
    onSwitchToFreeAi: () -> Unit,
    onSendAiMessage: (String, String?, String?, String?, String?, Boolean) -> Unit,
    onCancelAiGeneration: () -> Unit,
    onClearAiChat: () -> Unit,
    coroutineScope: CoroutineScope,
    project: Project,
    onApplyCodeToFile: (String, String, String?, (PatchApplyResult) -> Unit) -> Unit,
    onResolveAiFilesForPush: ((List<Pair<String, String>>, Map<String, String>) -> List<Pair<String, String>>?)?,
    snackbarHostState: SnackbarHostState,
    openTabs: SnapshotStateList<OpenTab>,
    aiPushTargetFiles: MutableState<List<Pair<String, String>>>,
    showAiPushDialog: MutableState<Boolean>,
    isAiSheetOpen: MutableState<Boolean>,
    animatedVisibilityScope: AnimatedVisibilityScope,
    activeTab: OpenTab?
) {
    val currentContent = activeTab?.textFieldValue?.text
    // min and max are used because a selection dragged backwards has its start after its end.
    // Example: selection start 10 and end 4 gives substring(4, 10); a collapsed cursor has length
    // 0 and yields null.
    val selectedText = activeTab?.let { tab ->
        if (tab.textFieldValue.selection.length > 0) tab.textFieldValue.text.substring(tab.textFieldValue.selection.min, tab.textFieldValue.selection.max) else null
    }
    // The IME bottom inset in pixels is above 0 only while the soft keyboard is showing, which
    // picks the taller sheet height.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    val isImeOpen = imeBottom > 0

    // Arguments are positional, so their order must follow AiAssistantSheet's parameter list. The
    // selection flag uses isNullOrBlank, so a selection of only spaces counts as no selection for
    // the sheet, although that text is still sent with the message.
    AiAssistantSheet(
        aiMessages,
        isAiGenerating,
        activeTab?.fileItem?.name,
        activeTab?.fileItem?.language?.displayName,
        !selectedText.isNullOrBlank(),
        activeAiModelName,
        isFreeAiProvider,
        freeAiUnlockExpiryMs,
        aiSwitcherState,
        onGrantFreeAiUnlock,
        onSwitchToFreeAi,
        { query, repoScope ->
            onSendAiMessage(
                query,
                activeTab?.fileItem?.name,
                activeTab?.fileItem?.language?.displayName,
                currentContent,
                selectedText,
                repoScope
            )
        },
        onCancelAiGeneration,
        onClearAiChat,
        { codeToInsert ->
            insertIntoActiveTab(activeTab, coroutineScope, snackbarHostState, codeToInsert)
        },
        { filePath, code, onSheetResult ->
            applyCodeToFile(
                openTabs,
                onApplyCodeToFile,
                animatedVisibilityScope,
                project,
                coroutineScope,
                snackbarHostState,
                filePath,
                code,
                onSheetResult
            )
        },
        { filePath, code ->
            requestAiPush(
                filePath,
                code,
                activeTab,
                project,
                openTabs,
                onResolveAiFilesForPush,
                aiPushTargetFiles,
                showAiPushDialog
            )
        },
        { filePaths ->
            requestAiPushForFiles(
                filePaths,
                openTabs,
                onResolveAiFilesForPush,
                project,
                aiPushTargetFiles,
                showAiPushDialog
            )
        },
        { closeAiSheet(isAiSheetOpen) },
        Modifier.fillMaxHeight(if (isImeOpen) 0.96f else 0.78f)
    )
}

/**
 * Adds AI-suggested code to the active tab at the cursor. With no active tab it does nothing, not
 * even a snackbar.
 */
private fun insertIntoActiveTab(
    activeTab: OpenTab?,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    codeToInsert: String
) {
    activeTab?.let { tab ->
        val currentCursor = tab.textFieldValue.selection.start
        val text = tab.textFieldValue.text
        // The code goes in at selection.start, so with text selected it is placed before the
        // selection and the selected text stays. Example: "abc" with the cursor at 1 and code "XY"
        // gives "aXYbc" with the cursor at 3, just after the insertion.
        val prefix = text.substring(0, currentCursor)
        val suffix = text.substring(currentCursor)
        val finalText = prefix + codeToInsert + suffix
        val newValue = tab.textFieldValue.copy(
            text = finalText,
            selection = TextRange(currentCursor + codeToInsert.length)
        )
        tab.textFieldValue = newValue
        tab.isDirty = true
        // The new value is pushed onto history and isDirty set, the same way the other
        // text-changing helpers record an edit.
        tab.history.push(newValue)
        coroutineScope.launch {
            snackbarHostState.showSnackbar("Code snippet successfully inserted into ${tab.fileItem.name}")
        }
    }
}

/**
 * Applies AI code to a file through onApplyCodeToFile, passing the matching open tab's text when
 * there is one, and on success replaces that tab's text with the merged result. The snackbar and
 * onSheetResult run whether or not a tab matched.
 */
private fun applyCodeToFile(
    openTabs: SnapshotStateList<OpenTab>,
    onApplyCodeToFile: (String, String, String?, (PatchApplyResult) -> Unit) -> Unit,
    animatedVisibilityScope: AnimatedVisibilityScope,
    project: Project,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    filePath: String,
    code: String,
    onSheetResult: (Boolean) -> Unit
) {
    // The target is normalised before matching by trimming spaces, dropping leading slashes and
    // turning backslashes into slashes. Example: " /src\\A.kt " becomes "src/A.kt".
    val cleanTarget = filePath.trim().trimStart('/').replace('\\', '/')
    val matchingTab = openTabs.find { tab ->
        val relPath = try {
            File(tab.fileItem.path).relativeTo(project.rootDir).path.replace('\\', '/')
        } catch (_: Throwable) {
            // File.relativeTo throws when the tab's path cannot be expressed relative to the root,
            // such as paths with different roots; the tab is then compared by bare file name.
            tab.fileItem.name
        }
        // A target with no slash also matches any tab with that file name, so "A.kt" finds
        // /p/src/A.kt; when several tabs share the name, find returns the first in tab order.
        relPath == cleanTarget || (!cleanTarget.contains('/') && tab.fileItem.name == cleanTarget)
    }
    // originalCode is null when the target has no open tab and is otherwise the tab's current,
    // possibly unsaved, text.
    val originalCode = matchingTab?.textFieldValue?.text
    onApplyCodeToFile(filePath, code, originalCode) { result ->
        if (result.success && matchingTab != null) {
            // On success the tab shows mergedContent with the cursor moved to the start; its
            // history gets the new value and isDirty is cleared. A failed patch or an unopened
            // file leaves every tab untouched.
            val updatedValue = TextFieldValue(
                text = result.mergedContent,
                selection = TextRange(0)
            )
            matchingTab.textFieldValue = updatedValue
            matchingTab.history.push(updatedValue)
            matchingTab.isDirty = false
        }
        coroutineScope.launch {
            snackbarHostState.showSnackbar(
                if (result.success) "Patch applied"
                else "Patch failed to apply automatically"
            )
        }
        // onSheetResult receives the success flag even when no tab matched, so the sheet learns
        // the outcome either way.
        onSheetResult(result.success)
    }
}

private fun intPassThroughA(it: Int): Int = it
private fun intPassThroughB(it: Int): Int = it

/**
 * Prepares the AI commit dialog for one file, stores the resolved list and raises the dialog flag.
 */
private fun requestAiPush(
    targetFilePath: String?, code: String,
    activeTab: OpenTab?, project: Project,
    openTabs: SnapshotStateList<OpenTab>,
    onResolveAiFilesForPush: ((List<Pair<String, String>>, Map<String, String>) -> List<Pair<String, String>>?)?,
    aiPushTargetFiles: MutableState<List<Pair<String, String>>>,
    showAiPushDialog: MutableState<Boolean>,
) {
    // The path is the sheet's target, else the active tab's path relative to the root, else a
    // fixed default. Example: with no target, root /p and active tab /p/app/Main.kt, the pair is
    // ("app/Main.kt", code); with no target and no tab it is ("src/Generated.kt", code).
    val cleanPath = targetFilePath ?: activeTab?.fileItem?.let {
        File(it.path).relativeTo(project.rootDir).path
    } ?: "src/Generated.kt"
    // Open tab contents keyed by project-relative path, falling back to the file name
    val currentFiles = openTabs.associate { tab ->
        val relPath = runCatching {
            File(tab.fileItem.path).relativeTo(project.rootDir).path.replace('\\', '/')
        }.getOrDefault(tab.fileItem.name)
        relPath to tab.textFieldValue.text
    }
    // The resolver receives the requested files plus a map of every open tab's relative path to
    // its current text; a missing resolver and a null return both fall back to pushing exactly the
    // requested files.
    val resolvedFiles = onResolveAiFilesForPush?.invoke(
        listOf(cleanPath to code), currentFiles,
    ) ?: listOf(cleanPath to code)
    // The file list is stored before the flag is raised, so AiCommitAndPushDialog opens with the
    // new targets instead of the previous request's list.
    aiPushTargetFiles.value = resolvedFiles
    showAiPushDialog.value = true
}

/**
 * Same as requestAiPush but for a list of files from the sheet, with no fallback path: whatever
 * list arrives goes through the resolver or straight to the dialog.
 */
private fun requestAiPushForFiles(
    allFiles: List<Pair<String, String>>,
    openTabs: SnapshotStateList<OpenTab>,
    onResolveAiFilesForPush: ((List<Pair<String, String>>, Map<String, String>) -> List<Pair<String, String>>?)?,
    project: Project,
    aiPushTargetFiles: MutableState<List<Pair<String, String>>>,
    showAiPushDialog: MutableState<Boolean>,
) {
    // Tab paths use the same slash-normalised relative form as requestAiPush, falling back to the
    // file name when relativeTo fails. If two tabs map to one key, associate keeps the later tab's
    // text.
    val currentFiles = openTabs.associate { tab ->
        val relPath = runCatching {
            File(tab.fileItem.path).relativeTo(project.rootDir).path.replace('\\', '/')
        }.getOrDefault(tab.fileItem.name)
        relPath to tab.textFieldValue.text
    }
    val resolvedFiles = onResolveAiFilesForPush?.invoke(
        allFiles, currentFiles,
    ) ?: allFiles
    aiPushTargetFiles.value = resolvedFiles
    showAiPushDialog.value = true
}

/**
 * Wires GitSourceControlSheet to the screen's git state. Every stage or unstage action edits the
 * local stagedPaths set and then calls refreshGit, while the two commit actions run
 * commitStagedChanges in the screen's scope, one with an empty message and one with the typed
 * message.
 */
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
    val isImeVisible = WindowInsets.ime.getBottom(density) > 0
    // The sheet takes 95% of its given height while the keyboard is up and 75% otherwise.
    val sheetHeightFraction = if (isImeVisible) 0.95f else 0.75f

    // Callbacks are remembered per coroutine scope and project
    val onToggleStaged = remember(coroutineScope, project) {
        { path: String ->
            stagedPaths.value = if (stagedPaths.value.contains(path)) {
                // Staging is a toggle on the set. Example: with {"a.kt", "b.kt"} staged, toggling
                // "a.kt" leaves {"b.kt"}, and toggling "c.kt" then gives {"b.kt", "c.kt"}.
                stagedPaths.value - path
            } else {
                stagedPaths.value + path
            }
            refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
        }
    }
    val onStageAll = remember(coroutineScope, project) {
            {
                // Stage all adds every modified and untracked path from the last status to the
                // existing set; paths already staged stay, and the set drops duplicates.
                val allPaths = gitStatus.value.modifiedFiles.map { it.relativePath }
                    .plus(gitStatus.value.untrackedFiles.map { it.relativePath })
                    .toSet()
                stagedPaths.value = stagedPaths.value + allPaths
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            }
        }
    val onUnstageAll = remember(coroutineScope, project) {
            {
                // Unstaging all only empties the local set; the following refresh reports status
                // for an empty selection.
                stagedPaths.value = emptySet()
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            }
        }
    val onRunGitAction = remember(coroutineScope, project) {
            {
                coroutineScope.launch {
                    commitStagedChanges(gitManager, project, "", snackbarHostState, stagedPaths, coroutineScope, gitStatus)
                }
                // The trailing Unit makes the lambda's type () -> Unit; without it the lambda
                // would return the Job from launch and no longer match the sheet's callback type.
                Unit
            }
        }
    val onRunGitActionWithMessage = remember(coroutineScope, project) {
            { commitMsg: String ->
                coroutineScope.launch {
                    commitStagedChanges(gitManager, project, commitMsg, snackbarHostState, stagedPaths, coroutineScope, gitStatus)
                }
                Unit
            }
        }
    val onRefresh = remember(coroutineScope, project) {
            {
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            }
        }
    // No keys are needed because the lambda only writes the remembered isGitSheetOpen object,
    // which is the same across recompositions.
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

@Composable
fun NewFileNameField(newFileName: MutableState<String>) {
    OutlinedTextField(
        value = readNewFileName(newFileName),
        onValueChange = { writeNewFileName(newFileName, it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("File name (e.g. main.py)") },
        singleLine = true
    )
}

/**
 * Create action of the new-file dialog. The name is trimmed and a blank name does nothing, leaving
 * the dialog open; otherwise the file is created at the project root, the dialog closes and the
 * new file is handed on to be opened.
 */
@Composable
fun CreateFileButton(
    expandedPaths: MutableState<Set<String>>,
    project: Project,
    onCreateFile: (String, String) -> Unit,
    coroutineScope: CoroutineScope,
    onLoadFileContent: suspend (String) -> String,
    newFileName: MutableState<String>,
    showEmptyNewFileDialog: MutableState<Boolean>,
    openTabs: SnapshotStateList<OpenTab>,
    activeTabIndex: MutableIntState
) {
    TextButton(onClick = {
        val fileName = readNewFileName(newFileName).trim()
        if (fileName.isNotBlank()) {
            // Always create in project root (parentPath = "")
            expandedPaths.expandedPaths = expandedPaths.expandedPaths + project.rootPath
            onCreateFile("", fileName)
            showEmptyNewFileDialog.showEmptyNewFileDialog = false
            coroutineScope.launch {
                // openCreatedFile is launched only after onCreateFile has been called, and
                // receives the trimmed name with the tab list, loader and index state.
                openCreatedFile(project, fileName, openTabs, onLoadFileContent, activeTabIndex)
            }
        }
    }) { Text("Create") }
}

@Composable
fun CancelNewFileButton(showEmptyNewFileDialog: MutableState<Boolean>) {
    TextButton(onClick = { showEmptyNewFileDialog.showEmptyNewFileDialog = false }) { Text("Cancel") }
}

private fun getNewFolderName(newFolderName: MutableState<String>): String = newFolderName.value

private fun setNewFolderName(newFolderName: MutableState<String>, name: String) {
    newFolderName.value = name
}

fun dismissNewFolderDialog(showEmptyNewFolderDialog: MutableState<Boolean>) {
    showEmptyNewFolderDialog.showEmptyNewFolderDialog = false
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

/**
 * Create action of the new-folder dialog: the name is trimmed, blank names are ignored with the
 * dialog left open, and otherwise the folder is created at the project root, the dialog closes and
 * closeDrawer(drawerState) is launched in a coroutine.
 */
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
    TextButton(onClick = {
        val folderName = getNewFolderName(newFolderName).trim()
        if (folderName.isNotBlank()) {
            // Always create in project root (parentPath = "")
            expandedPaths.expandedPaths = expandedPaths.expandedPaths + project.rootPath
            onCreateFolder("", folderName)
            showEmptyNewFolderDialog.showEmptyNewFolderDialog = false
            coroutineScope.launch {
                closeDrawer(drawerState)
            }
        }
    }) { Text("Create Folder") }
}

@Composable
fun CancelNewFolderButton(showEmptyNewFolderDialog: MutableState<Boolean>) {
    TextButton(onClick = { showEmptyNewFolderDialog.showEmptyNewFolderDialog = false }) { Text("Cancel") }
}

private fun getFilesResult(filesResult: MutableState<ProjectGitHubFilesResult>): ProjectGitHubFilesResult = filesResult.value

private fun setFilesResult(filesResult: MutableState<ProjectGitHubFilesResult>, result: ProjectGitHubFilesResult) {
    filesResult.value = result
}

fun dismissPushGitHubDialog(showPushGitHubDialog: MutableState<Boolean>) {
    showPushGitHubDialog.showPushGitHubDialog = false
}

/**
 * Final step of both push dialogs. It clears the given dialog flag, saves every dirty open tab
 * through onSaveFile, then hands the chosen files to the multi-file callback when there is one, or
 * pushes them one at a time otherwise.
 */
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
    showPushGitHubDialog.showPushGitHubDialog = false
    // Save all dirty files first
    openTabs.forEach { tab ->
        if (tab.isDirty) {
            // Every dirty tab is saved, including tabs whose files are not in filesToPush, and its
            // flag is cleared right away. The pushed contents come from filesToPush as the dialog
            // prepared them, not from the tabs.
            onSaveFile(tab.fileItem.path, tab.textFieldValue.text)
            tab.isDirty = false
        }
    }
    if (onPushMultipleFilesToGitHub != null) {
        onPushMultipleFilesToGitHub(owner, repo, filesToPush, commitMsg, branch, createNew)
    } else {
        // Without the multi-file callback each file is a separate onPushFileToGitHub call with the
        // same owner, repo, message and branch; createNew is passed only to the multi-file
        // callback.
        filesToPush.forEach { (path, content) ->
            onPushFileToGitHub(owner, repo, path, content, commitMsg, branch)
        }
    }
}

fun closeCommandPalette(showCommandPalette: MutableState<Boolean>) {
    showCommandPalette.showCommandPalette = false
}

fun openGoToLine(showGoToLineDialog: MutableState<Boolean>) {
    showGoToLineDialog.showGoToLineDialog = true
}

/**
 * Formats the active tab's text with CodeFormatter using its effective language and an indent of
 * 4, the width the status bar shows. TextFieldValue clamps the kept selection to the new text
 * length, so a cursor past the end of shorter formatted text lands at the end; isDirty is then set
 * and the value pushed onto history.
 */
fun formatActiveTab(
    activeTab: OpenTab?,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    if (activeTab != null) {
        val formatted = CodeFormatter.format(activeTab.textFieldValue.text, activeTab.effectiveLanguage, 4)
        activeTab.textFieldValue = activeTab.textFieldValue.copy(text = formatted)
        activeTab.isDirty = true
        activeTab.history.push(activeTab.textFieldValue)
        coroutineScope.launch {
            showFormattedMessage(snackbarHostState, activeTab)
        }
    }
}

fun openChangeLanguageDialog(showChangeLanguageDialog: MutableState<Boolean>) {
    showChangeLanguageDialog.showChangeLanguageDialog = true
}

/**
 * This overload flips the flag and then shows a snackbar from a coroutine, passing it the state
 * after the flip; the single-argument overload further down flips it without a snackbar.
 */
fun toggleWordWrap(
    coroutineScope: CoroutineScope,
    activeWordWrap: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    activeWordWrap.activeWordWrap = !activeWordWrap.activeWordWrap
    coroutineScope.launch {
        showWordWrapSnackbar(snackbarHostState, activeWordWrap)
    }
}

fun toggleFindReplace(isFindReplaceOpen: MutableState<Boolean>) {
    isFindReplaceOpen.isFindReplaceOpen = !isFindReplaceOpen.isFindReplaceOpen
}

fun openAiSheet(isAiSheetOpen: MutableState<Boolean>) {
    isAiSheetOpen.isAiSheetOpen = true
}

// Title row of the push dialog: upload icon, heading and a subtitle that depends on whether a baseline exists.
@Composable
fun PushAllChangedFilesHeader(filesResult: ProjectGitHubFilesResult) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.CloudUpload, null, tint = AccentOrange)
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
        Column {
            Text(
                text = "Push Changes to GitHub",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (filesResult.hasBaseline) "Tracks both AI & manual edits" else "Push workspace files to GitHub",
                color = AccentOrange,
                fontSize = 10.sp,
                fontFamily = JetBrainsMono
            )
        }
    }
}

@Composable
private fun PushAllChangedFilesDialog(
    preferencesManager: PreferencesManager,
    onDismissed: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    var repoInput by remember { mutableStateOf("") }
    var tokenInput by remember { mutableStateOf("") }
    var isTokenVisible by remember { mutableStateOf(false) }
    var commitMessageInput by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismissed,
        title = { Text("Push changed files") },
        text = {
            Column {
                OutlinedTextField(
                    value = repoInput,
                    onValueChange = { repoInput = it },
                    label = { Text("Target Repository (owner/repo)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = tokenInput,
                    onValueChange = {
                        tokenInput = it
                        // Persist the token as soon as it is edited
                        coroutineScope.launch {
                            preferencesManager.setGithubToken(it)
                        }
                    },
                    label = {
                        Text(
                            if (tokenInput.isNotBlank()) "GitHub Token (PAT - Connected)"
                            else "GitHub Token (PAT - Required)"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = if (isTokenVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { isTokenVisible = !isTokenVisible }) {
                            Icon(
                                imageVector = if (isTokenVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                contentDescription = null
                            )
                        }
                    }
                )
                OutlinedTextField(
                    value = commitMessageInput,
                    onValueChange = { commitMessageInput = it },
                    label = { Text("Commit Message") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismissed) {
                Text("Close")
            }
        }
    )
}

private fun selectBranchMode1A(branchMode: MutableIntState) {
    branchMode.intValue = 1
}

private fun selectBranchMode1B(branchMode: MutableIntState) {
    branchMode.intValue = 1
}

private fun selectBranchMode0A(branchMode: MutableIntState) {
    branchMode.intValue = 0
}

private fun selectBranchMode0B(branchMode: MutableIntState) {
    branchMode.intValue = 0
}

private fun selectBranchMode2A(branchMode: MutableIntState) {
    branchMode.intValue = 2
}

private fun selectBranchMode2B(branchMode: MutableIntState) {
    branchMode.intValue = 2
}

private fun onCustomBranchNameChange(customBranchName: MutableState<String>, it: String) {
    customBranchName.value = it
}

private fun hideAllFiles(showAllFiles: MutableState<Boolean>) {
    showAllFiles.value = false
}

@Composable
private fun ChangedFilesLabel(filesResult: ProjectGitHubFilesResult, showAllFiles: MutableState<Boolean>) {
    val label = "Changed (" + filesResult.changedFiles.size + ")"
    // Bold text and AccentOrange mark this label as active while showAllFiles is false.
    // AllFilesLabel uses the opposite test, so exactly one of the two is highlighted.
    val weight = if (!showAllFiles.value) FontWeight.Bold else FontWeight.Medium
    val labelColor = if (!showAllFiles.value) {
        AccentOrange
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(
        text = label,
        modifier = Modifier.padding(vertical = 6.dp),
        color = labelColor,
        fontSize = 11.sp,
        fontWeight = weight,
        textAlign = TextAlign.Center
    )
}

private fun showAllFilesTrue(showAllFiles: MutableState<Boolean>) {
    showAllFiles.value = true
}

@Composable
private fun AllFilesLabel(filesResult: ProjectGitHubFilesResult, showAllFiles: MutableState<Boolean>) {
    val label = "All Files (" + filesResult.allFiles.size + ")"
    val weight = if (showAllFiles.value) FontWeight.Bold else FontWeight.Medium
    val labelColor = if (showAllFiles.value) {
        AccentCyan
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(
        text = label,
        modifier = Modifier.padding(vertical = 6.dp),
        color = labelColor,
        fontSize = 11.sp,
        fontWeight = weight,
        textAlign = TextAlign.Center
    )
}

// Clears the selection when every displayed file is selected, otherwise selects all displayed files.
private fun toggleSelectAll(selectedPaths: SnapshotStateList<String>, displayedFiles: List<Pair<String, *>>) {
    // The test compares counts only. Example: with 3 displayed files and all 3 selected the list
    // is cleared; with 2 of 3 selected it is cleared and refilled with all 3 paths in display
    // order.
    if (selectedPaths.size == displayedFiles.size) {
        selectedPaths.clear()
    } else {
        selectedPaths.clear()
        selectedPaths.addAll(displayedFiles.map { it.first })
    }
}

@Composable
private fun RowScope.SelectAllLabel(selectedPaths: SnapshotStateList<String>, displayedFiles: List<Pair<String, *>>) {
    // Uses the same count test as toggleSelectAll, so the label names what the next tap will do.
    val s = if (selectedPaths.size == displayedFiles.size) "Deselect All" else "Select All"
    Text(
        text = s,
        color = AccentCyan,
        fontSize = 11.sp
    )
}

@Composable
fun PushAllChangedFilesList(
    displayedFiles: List<Pair<String, String>>,
    selectedPaths: SnapshotStateList<String>
) {
    Column(
        modifier = Modifier.padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // isSelected is read from the SnapshotStateList during composition, and any add or remove
        // recomposes the list, so checkbox state and text colour follow the selection.
        displayedFiles.forEach { (path, _) ->
            val isSelected = path in selectedPaths
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Tapping the row and ticking the box both toggle the same path, so either
                        // target works; the row adds a path only when it was not selected, which
                        // keeps it from appearing twice.
                        if (isSelected) selectedPaths.remove(path) else selectedPaths.add(path)
                    }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = { checked ->
                        if (checked) selectedPaths.add(path) else selectedPaths.remove(path)
                    }
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = path,
                    color = if (isSelected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = JetBrainsMono,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Confirm button of the push dialog. It is enabled when the repository text contains a slash, at
 * least one file is selected and a token is present; the click then requires exactly two non-blank
 * owner and repo parts, saves the token, picks the branch from branchMode and calls onPush.
 */
@Composable
fun PushAllChangedFilesConfirmButton(
    selectedFiles: List<Pair<String, String>>,
    repoInput: MutableState<String>,
    coroutineScope: CoroutineScope,
    preferencesManager: PreferencesManager,
    tokenInput: MutableState<String>,
    currentBranch: String,
    onPush: (
        owner: String,
        repo: String,
        files: List<Pair<String, String>>,
        commitMessage: String,
        branchName: String,
        createNew: Boolean
    ) -> Unit,
    branchMode: MutableIntState,
    customBranchName: MutableState<String>,
    commitMessageInput: MutableState<String>
) {
    // Example: " owner/repo " enables the button and splits into ["owner", "repo"]; "owner/" also
    // enables it but splits into ["owner"], so the click does nothing; "a/b/c" gives three parts
    // and likewise does nothing.
    val isEnabled = repoInput.value.contains("/") &&
        selectedFiles.isNotEmpty() &&
        tokenInput.value.isNotBlank()

    Button(
        onClick = {
            val ownerRepoParts = repoInput.value.trim().split("/").filter(String::isNotBlank)
            if (ownerRepoParts.size == 2 && selectedFiles.isNotEmpty()) {
                // The launched block is not awaited, so it may still be running when onPush is
                // called.
                // Save token automatically
                coroutineScope.launch { saveGithubToken(preferencesManager, tokenInput) }

                val targetBranch: String
                val createNew: Boolean
                // Mode 0 targets the fixed patch branch with createNew true, mode 1 the current
                // branch with createNew false, and any other value the custom name with createNew
                // true. Example: a custom name of "  " becomes "feature/patch", and "fix-1 "
                // becomes "fix-1".
                when (branchMode.intValue) {
                    0 -> {
                        targetBranch = "opencodex/ai-patches"
                        createNew = true
                    }
                    1 -> {
                        targetBranch = currentBranch
                        createNew = false
                    }
                    else -> {
                        targetBranch = customBranchName.value.trim().ifBlank { "feature/patch" }
                        createNew = true
                    }
                }

                // The commit message is trimmed and may be empty; the selected files go out as
                // path and content pairs exactly as the dialog filtered them.
                onPush(
                    ownerRepoParts[0],
                    ownerRepoParts[1],
                    selectedFiles,
                    commitMessageInput.value.trim(),
                    targetBranch,
                    createNew
                )
            }
        },
        modifier = Modifier.testTag("push_all_github_confirm_button"),
        enabled = isEnabled,
        colors = ButtonDefaults.buttonColors(containerColor = AccentOrange)
    ) {
        // The label counts the selected files. Example: one file reads "Commit & Push (1 File)",
        // three read "Commit & Push (3 Files)".
        CommitAndPushLabel(selectedFiles.map { it.first })
    }
}

// Drawer sheet holding the project explorer, with the callbacks it wires up for files,
// folders, room storage and git refresh.
@Composable
private fun EditorDrawerSheet(
    project: Project,
    activeTab: OpenTab?,
    onImportSafFiles: ((String, List<Uri>, (List<File>) -> Unit) -> Unit)?,
    safImportFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    projectFiles: List<FileItem>,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    onLoadFileContent: suspend (String) -> String,
    expandedPaths: MutableState<Set<String>>,
    onRefreshFiles: (Set<String>) -> Unit,
    onCreateFile: (String, String) -> Unit,
    onCreateFolder: (String, String) -> Unit,
    onRenameItem: (FileItem, String) -> Unit,
    onDeleteItem: (FileItem) -> Unit,
    roomFilesFlow: Flow<List<ProjectFileEntity>>,
    onCreateFileInRoom: (projectId: String, parentPath: String, name: String) -> Unit,
    onCreateDirectoryInRoom: (projectId: String, parentPath: String, name: String) -> Unit,
    onDeleteFileInRoom: (ProjectFileEntity) -> Unit,
    onSyncRoomDisk: () -> Unit,
    gitStatus: MutableState<GitRepositoryStatus>,
    importTargetDir: MutableState<String>,
    openTabs: SnapshotStateList<OpenTab>,
    activeTabIndex: MutableIntState,
    gitManager: GitManager,
    stagedPaths: MutableState<Set<String>>,
    snackbarHostState: SnackbarHostState
) {
    // The drawer sheet is 305dp wide and holds only the explorer; every explorer action is mapped
    // here onto the shared state or the caller's callbacks.
    ModalDrawerSheet(
        modifier = Modifier.width(305.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        // For new files and folders a blank parent means the project root: both rootPath and the
        // resolved parent are added to expandedPaths so the new entry is visible, while the
        // callbacks still receive the parent path exactly as given, blank or not.
        ProjectExplorer(
            projectName = project.name,
            files = projectFiles,
            selectedFilePath = activeTab?.fileItem?.path,
            onFileClick = { file ->
                coroutineScope.launch {
                    // Opening from the explorer runs in a coroutine because closeDrawerAndOpenFile
                    // is given the suspend loader; it gets the screen's shared tab list and index
                    // state.
                    closeDrawerAndOpenFile(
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
                    // The whole updated set goes to onRefreshFiles. Example: with {"/p"} expanded,
                    // toggling "/p/src" gives {"/p", "/p/src"}, and toggling it again gives
                    // {"/p"}.
                    expanded - folder.path
                } else {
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
                    // Git sync runs initGitRepository in a coroutine, handing it the file-refresh
                    // callback, the snackbar host and the shared git status, staged-path and
                    // expanded-path state.
                    initGitRepository(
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
            onRoomCreateFile = { projectId, parentPath, name ->
                onCreateFileInRoom(projectId, parentPath, name)
            },
            onRoomCreateDirectory = { projectId, parentPath, name ->
                onCreateDirectoryInRoom(projectId, parentPath, name)
            },
            onRoomDeleteFile = onDeleteFileInRoom,
            onRoomSyncToDisk = onSyncRoomDisk,
            onImportSafFiles = onImportSafFiles?.let {
                { parentDir: String ->
                    importTargetDir.value = parentDir
                    // The explorer's import action exists only when the screen has an import
                    // callback. It records the folder first, because onSafFilesPicked reads
                    // importTargetDir only when the picker returns.
                    safImportFilesLauncher.launch(arrayOf("*/*"))
                }
            }
        )
    }
}

// Content of the editor scaffold: the open-tab strip, the find/replace bar, the code editor
// or the empty workspace, the status bar, and the AI and git sheets.
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun EditorScreenContent(
    openTabs: SnapshotStateList<OpenTab>,
    activeTab: OpenTab?,
    editorFontSizeSp: Float,
    onSaveFile: (String, String) -> Unit,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    activeWordWrap: MutableState<Boolean>,
    onUpdateFontSize: (Float) -> Unit,
    project: Project,
    activeTabIndex: MutableIntState,
    isFindReplaceOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    replaceQuery: MutableState<String>,
    currentMatchIndex: MutableIntState,
    autoIndent: Boolean,
    snackbarHostState: SnackbarHostState,
    isAiSheetOpen: MutableState<Boolean>,
    snippets: State<List<CodeSnippet>>,
    snippetManager: SnippetManager,
    gitStatus: MutableState<GitRepositoryStatus>,
    showChangeLanguageDialog: MutableState<Boolean>,
    isGitSheetOpen: MutableState<Boolean>,
    gitManager: GitManager,
    stagedPaths: MutableState<Set<String>>,
    showGoToLineDialog: MutableState<Boolean>,
    showEmptyNewFileDialog: MutableState<Boolean>,
    showEmptyNewFolderDialog: MutableState<Boolean>,
    onImportSafFiles: ((String, List<Uri>, (List<File>) -> Unit) -> Unit)?,
    safImportFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    drawerState: DrawerState,
    importTargetDir: MutableState<String>,
    innerPadding: PaddingValues,
) {
    // Editor Workspace
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // The enclosing Box applies the scaffold padding and then marks it consumed, so imePadding
        // adds only the part of the keyboard inset that innerPadding does not already cover, and
        // the content is not pushed up twice.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --- Tab Row Strip (only shown when files are open) ---
            if (openTabs.isNotEmpty()) {
                // The strip scrolls sideways so any number of tabs fits on one row; it is left out
                // entirely when no file is open.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF0F1218))
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // index is the tab's position in this pass; clicking a tab writes it straight
                    // into activeTabIndex.
                    openTabs.forEachIndexed { index, tab ->
                        val isActive = index == activeTabIndex.intValue
                        val bg = if (isActive) Color(0xFF1B202B) else Color.Transparent
                        Surface(
                            modifier = Modifier
                                .padding(end = 1.dp)
                                .clickable { activeTabIndex.intValue = index },
                            color = bg
                        ) {
                            // Active takes precedence over dirty: the active tab is always drawn
                            // in the accent colour and only inactive dirty tabs get the dirty
                            // colour, while every dirty tab still gets the " ●" marker.
                            val textColor = when {
                                isActive -> AccentCyan
                                tab.isDirty -> Color(0xFFFF7B72)
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = tab.fileItem.name +
                                            if (tab.isDirty) " ●" else "",
                                    color = textColor,
                                    fontSize = 11.sp,
                                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1
                                )
                                Spacer(Modifier.width(6.dp))
                                // Close tab button
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Close tab",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(RoundedCornerShape(2.dp))
                                        .clickable {
                                            // After removal the active index is corrected so it
                                            // still names a tab. Example with [A, B, C]: active C
                                            // (2) and closing A gives [B, C] and index 1, still C;
                                            // active B (1) and closing A gives 0, still B; closing
                                            // the active B leaves index 1, now C; closing the last
                                            // tab resets to 0.
                                            openTabs.removeAt(index)
                                            if (openTabs.isEmpty()) {
                                                activeTabIndex.intValue = 0
                                            } else if (activeTabIndex.intValue >= openTabs.size) {
                                                activeTabIndex.intValue = openTabs.size - 1
                                            } else if (index < activeTabIndex.intValue) {
                                                activeTabIndex.intValue = activeTabIndex.intValue - 1
                                            }
                                        }
                                )
                            }
                        }
                    }
                }
            }

            // --- Find and Replace Bar ---
            if (isFindReplaceOpen.value && activeTab != null) {
                // The count uses the text read in this composition, and the same string is passed
                // to the next, previous and replace handlers, so they work on the text the count
                // came from.
                val text = activeTab.textFieldValue.text
                val searchStr = findQuery.value
                val totalMatches = remember(searchStr, text) {
                    if (searchStr.isEmpty()) 0
                    else {
                        // The query is escaped so it matches literally, and case is ignored;
                        // findAll returns non-overlapping matches. Example: "aa" in "aaaa" counts
                        // 2, and "Foo" in "foo FOO" counts 2.
                        val regex = Regex(Regex.escape(searchStr), RegexOption.IGNORE_CASE)
                        regex.findAll(text).count()
                    }
                }

                // The shown index is clamped to 1..matchCount. Example: before any Next the stored
                // index is 0 and shows as 1 of 3; a stored 5 after the text shrank to 3 matches
                // shows as 3.
                FindReplaceBar(
                    findValue = findQuery.value,
                    onFindChange = { findQuery.value = it },
                    replaceValue = replaceQuery.value,
                    onReplaceChange = { replaceQuery.value = it },
                    matchIndex = if (totalMatches > 0) currentMatchIndex.intValue.coerceIn(1, totalMatches) else 0,
                    matchCount = totalMatches,
                    onPrevious = { findPreviousMatch(totalMatches, text, activeTab, currentMatchIndex, findQuery) },
                    onNext = { findNextMatch(totalMatches, text, activeTab, currentMatchIndex, findQuery) },
                    onReplace = { replaceSelection(activeTab, text, findQuery, replaceQuery) },
                    onReplaceAll = { replaceAll(text, activeTab, findQuery, replaceQuery) },
                    onClose = { isFindReplaceOpen.value = false }
                )
            }

            // --- Editor Workspace ---
            if (activeTab != null) {
                // Interactive Code Editor field (using saved font size)
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Every change from the editor goes through onTextFieldChange, which decides
                    // whether it counts as an edit for history and the dirty flag.
                    CodeEditor(
                        value = activeTab.textFieldValue,
                        onValueChange = { onTextFieldChange(activeTab, it) },
                        language = activeTab.effectiveLanguage,
                        wordWrap = activeWordWrap.value,
                        fontSizeSp = editorFontSizeSp,
                        autoIndent = autoIndent,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                // Action Controls Bar (Undo/Redo, Save, Find, Word Wrap, font size, AI)
                EditorActionBar(
                    canUndo = activeTab.history.canUndo,
                    canRedo = activeTab.history.canRedo,
                    isDirty = activeTab.isDirty,
                    wordWrap = activeWordWrap.value,
                    fontSizeSp = editorFontSizeSp,
                    isFindReplaceOpen = isFindReplaceOpen.value,
                    onUndoClick = { undoEdit(activeTab) },
                    onRedoClick = { redoEdit(activeTab) },
                    onSaveClick = { saveTab(onSaveFile, activeTab, coroutineScope, snackbarHostState) },
                    onToggleFindReplace = { isFindReplaceOpen.value = !isFindReplaceOpen.value },
                    onToggleWordWrap = { activeWordWrap.value = !activeWordWrap.value },
                    onFontSizeChange = onUpdateFontSize,
                    onOpenAiClick = { isAiSheetOpen.value = !isAiSheetOpen.value }
                )

                // Extract the identifier just before the cursor for matching snippets
                val currentText = activeTab.textFieldValue.text
                val cursorSelection = activeTab.textFieldValue.selection
                // The word before the cursor is recomputed only when the text or selection
                // changes. Example: "val fooBar" with the cursor at the end gives "fooBar",
                // "x.y_z" gives "y_z", and a cursor at 0 or just after a space gives "".
                val currentWord = remember(currentText, cursorSelection) {
                    val fullText = activeTab.textFieldValue.text
                    val startIdx = activeTab.textFieldValue.selection.start
                    if (startIdx > 0) {
                        fullText.substring(0, startIdx).takeLastWhile { it.isLetterOrDigit() || it == '_' }
                    } else {
                        ""
                    }
                }

                val currentSnippets = snippets.value
                // The lookup is keyed by the word, the snippet list and the file's own language,
                // and passes fileItem.language.name, so a language chosen in the change-language
                // dialog does not change which snippets match. An empty word means no match.
                val matchedSnippet = remember(currentWord, currentSnippets, activeTab.fileItem.language) {
                    if (currentWord.isNotEmpty()) {
                        snippetManager.findMatchingSnippet(currentWord, activeTab.fileItem.language.name)
                    } else null
                }

                // The accessory bar's inserts go through insertText, where exactly four spaces
                // expand the matched snippet, and its expand action calls expandSnippet directly.
                KeyboardAccessoryBar(
                    matchingSnippet = matchedSnippet,
                    onInsertText = { text -> insertText(matchedSnippet, activeTab, text) },
                    onExpandSnippet = { matchedSn -> expandSnippet(activeTab, matchedSn) }
                )

                // Interactive Status Bar (Row / Column, Language, Git State, Indentation spacing, Encoding)
                val (cursorLine, cursorColumn) = remember(activeTab.textFieldValue.selection, activeTab.textFieldValue.text) {
                    val cursor = activeTab.textFieldValue.selection.start.coerceIn(0, activeTab.textFieldValue.text.length)
                    val textBeforeCursor = activeTab.textFieldValue.text.substring(0, cursor)
                    val line = textBeforeCursor.count { it == '\n' } + 1
                    val column = cursor - textBeforeCursor.lastIndexOf('\n')
                    line to column
                }

                // Without a repository the branch label shows "main" and isGitRepo is false;
                // indentation and encoding are fixed values. Tapping the git area always opens the
                // sheet and refreshes.
                EditorStatusBar(
                    lineNumber = cursorLine,
                    columnNumber = cursorColumn,
                    language = activeTab.effectiveLanguage,
                    gitBranch = if (gitStatus.value.isInitialized) gitStatus.value.currentBranch else "main",
                    isGitRepo = gitStatus.value.isInitialized,
                    indentSpaces = 4,
                    encoding = "UTF-8",
                    onLanguageClick = { showChangeLanguageDialog.value = true },
                    onGitClick = { openGitSheetAndRefresh(isGitSheetOpen, coroutineScope, gitManager, project, stagedPaths, gitStatus) },
                    onLineColClick = { showGoToLineDialog.value = true }
                )

            } else {
                // Empty Workspace Placeholder (No active files open)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.FolderOpen,
                            contentDescription = null,
                            tint = AccentCyan,
                            modifier = Modifier.size(48.dp)
                        )
                        Text(
                            text = "Workspace Ready (${project.name})",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Create a new file, create a folder, or pick files from phone storage.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(6.dp))

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The empty-workspace buttons only raise the flags EditorScreen reads
                            // to show the new-file and new-folder dialogs.
                            Button(
                                onClick = { showEmptyNewFileDialog.value = true },
                                modifier = Modifier.testTag("empty_workspace_new_file_button"),
                                colors = ButtonDefaults.buttonColors(containerColor = AccentCyan),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("New File")
                            }
                            OutlinedButton(
                                onClick = { showEmptyNewFolderDialog.value = true },
                                modifier = Modifier.testTag("empty_workspace_new_folder_button"),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                Icon(Icons.Default.CreateNewFolder, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("New Folder")
                            }
                        }

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The import button is hidden when no import callback was supplied; it
                            // clears importTargetDir before launching, so the callback gets an
                            // empty target folder.
                            if (onImportSafFiles != null) {
                                FilledTonalButton(
                                    onClick = {
                                        importTargetDir.value = ""
                                        safImportFilesLauncher.launch(
                                            arrayOf("*/*")
                                        )
                                    },
                                    modifier = Modifier.testTag("empty_workspace_import_files_button"),
                                    shape = RoundedCornerShape(10.dp)
                                ) {
                                    Icon(Icons.Default.FileUpload, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text("Import Files")
                                }
                            }
                            // DrawerState.open is a suspending animation, so the drawer is opened
                            // from a launched coroutine.
                            TextButton(
                                onClick = { coroutineScope.launch { drawerState.open() } },
                                modifier = Modifier.testTag("empty_workspace_open_explorer_button")
                            ) {
                                Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Open Project Explorer")
                            }
                        }
                    }
                }
            }
        }

        // --- Floating Bottom Sheets ---
        // Git Workspace Popup Sheet
        AnimatedVisibility(
            visible = isGitSheetOpen.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it },
            exit = slideOutVertically { it }
        ) {
            // The git sheet is also drawn over the editor, at the bottom of the Box.
            EditorGitSheet(gitStatus, stagedPaths, isGitSheetOpen, coroutineScope, project, gitManager, snackbarHostState)
        }
    }
}

/**
 * One tab in the tab bar: the file's extension icon, the file name (with a
 * trailing `*` while it has unsaved edits), and a close button. The selected
 * tab is shown in the accent color and semi-bold.
 */
@Composable
private fun TabItem(
    tab: OpenTab,
    isSelected: Boolean,
    index: Int,
    openTabs: SnapshotStateList<OpenTab>,
    activeTabIndex: MutableIntState
) {
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {

        // ── Icon + file name ──────────────────────────────────────────────────
            FileExtensionIcon(tab.fileItem.language)
            Spacer(modifier = Modifier.width(6.dp))
            val name = tab.fileItem.name + if (tab.isDirty) " *" else ""
            Text(
                text = name,
                color = if (isSelected) AccentPrimary else TextSecondary,
                fontSize = 12.sp,
                fontWeight = if (isSelected) androidx.compose.ui.text.font.FontWeight.SemiBold
                             else androidx.compose.ui.text.font.FontWeight.Normal,
                fontFamily = JetBrainsMono,
                modifier = Modifier.testTag("tab_" + tab.fileItem.name),
            )

        Spacer(modifier = Modifier.width(6.dp))

        // ── × close button ────────────────────────────────────────────────────
        IconButton(
            onClick = {
                openTabs.removeAt(index)
                if (activeTabIndex.activeTabIndex >= openTabs.size) {
                    activeTabIndex.activeTabIndex = openTabs.lastIndex
                }
            },
            modifier = Modifier.size(18.dp)) {
            Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = TextSecondary, modifier = Modifier.size(12.dp))
        }
    }
}

/** Makes the tab at [index] the active one. */
fun selectTab(index: Int, activeTabIndex: MutableIntState) {
    activeTabIndex.activeTabIndex = index
}

fun findQueryChanged(findQuery: MutableState<String>, query: String) {
    findQuery.findQuery = query
}

fun replaceQueryChanged(replaceQuery: MutableState<String>, query: String) {
    replaceQuery.replaceQuery = query
}

/**
 * Moves [currentMatchIndex] to the next match (wrapping around to the first
 * at the end) and selects that match's range in [activeTab]'s text field.
 * No-op when there are no matches.
 */
fun findNextMatch(
    matchCount: Int,
    fullText: String,
    activeTab: OpenTab,
    currentMatchIndex: MutableIntState,
    findQuery: MutableState<String>
) {
    if (matchCount > 0) {
        // currentMatchIndex is 1-based. An index of 0 or anything at or past matchCount goes to 1.
        // For example, with 3 matches the order is 1 → 2 → 3 → 1.
        // Next wraps from the last match back to the first. Example: with
        // 3 matches, 3 goes to 1.
        val next = if (currentMatchIndex.currentMatchIndex >= matchCount) 1 else currentMatchIndex.currentMatchIndex + 1
        currentMatchIndex.currentMatchIndex = next
        // Find the (next)th match position and select it
        val regex = Regex(Regex.escape(findQuery.findQuery), RegexOption.IGNORE_CASE)
        // The regex is rebuilt from the current query and run on the text passed in, and the match
        // at the new 1-based index is taken. elementAtOrNull yields null when that text holds
        // fewer matches, leaving the selection unchanged.
        val matches = regex.findAll(fullText)
        // The selection covers the whole match; IntRange.last is inclusive, so one is added for
        // TextRange's exclusive end. Example: a match at 5..7 selects TextRange(5, 8).
        matches.elementAtOrNull(next - 1)?.let { match ->
            activeTab.textFieldValue = activeTab.textFieldValue.copy(
                selection = TextRange(match.range.first, match.range.last + 1))
        }
    }
}

/** Previous match — wraps from the first back to the last. */
fun findPreviousMatch(
    matchCount: Int,
    fullText: String,
    activeTab: OpenTab,
    currentMatchIndex: MutableIntState,
    findQuery: MutableState<String>
) {
    if (matchCount > 0) {
        // Previous wraps from the first match to the last. Example: with 3
        // matches, 1 goes to 3.
        // An index of 0 or 1 wraps to the last match. For example, with 3 matches the order is 1 →
        // 3 → 2 → 1.
        val prev = if (currentMatchIndex.currentMatchIndex <= 1) matchCount else currentMatchIndex.currentMatchIndex - 1
        currentMatchIndex.currentMatchIndex = prev
        val regex = Regex(Regex.escape(findQuery.findQuery), RegexOption.IGNORE_CASE)
        val matches = regex.findAll(fullText)
        // Same selection rule as findNextMatch, on the match at the new 1-based index counted from
        // the start of the text.
        matches.elementAtOrNull(prev - 1)?.let { match ->
            activeTab.textFieldValue = activeTab.textFieldValue.copy(
                selection = TextRange(match.range.first, match.range.last + 1))
        }
    }
}

/**
 * Replaces the current selection with the replacement string. No-op if
 * nothing is selected or the find query is empty.
 */
fun replaceSelection(
    activeTab: OpenTab,
    fullText: String,
    findQuery: MutableState<String>,
    replaceQuery: MutableState<String>
) {
    // Any non-empty selection is replaced, whether or not it equals the find query; the query only
    // has to be non-empty. Next and Previous select a match first, which is what makes Replace act
    // on one.
    if (findQuery.findQuery.isNotEmpty() &&
        activeTab.textFieldValue.selection.length > 0) {
        val sel = activeTab.textFieldValue.selection
        val before = fullText.substring(0, sel.start)
        val after = fullText.substring(sel.end)
        // Example: "hello world" with 6..11 selected and replacement "there" gives "hello there",
        // with the cursor at 6 + 5 = 11 after the inserted text.
        val replaced = before + replaceQuery.replaceQuery + after
        activeTab.textFieldValue = activeTab.textFieldValue.copy(
            text = replaced,
            selection = TextRange(sel.start + replaceQuery.replaceQuery.length))
        activeTab.isDirty = true
        activeTab.history.push(activeTab.textFieldValue)
    }
}

/** Replaces ALL occurrences of the find query in the text with the replacement, ignoring case. */
fun replaceAll(
    fullText: String,
    activeTab: OpenTab,
    findQuery: MutableState<String>,
    replaceQuery: MutableState<String>
) {
    if (findQuery.findQuery.isNotEmpty()) {
        // String.replace with ignoreCase swaps every literal occurrence in one pass. Example: "Foo
        // foo" with query "foo" and replacement "bar" gives "bar bar". The old selection is kept,
        // and TextFieldValue clamps it to the new length.
        val replaced = fullText.replace(
            findQuery.findQuery, replaceQuery.replaceQuery, ignoreCase = true)
        activeTab.textFieldValue = activeTab.textFieldValue.copy(
            text = replaced)
        activeTab.isDirty = true
        activeTab.history.push(activeTab.textFieldValue)
    }
}

/** Hides the find/replace bar. */
fun closeFindReplace(isFindReplaceOpen: MutableState<Boolean>) {
    isFindReplaceOpen.isFindReplaceOpen = false
}

// ── Text change ──────────────────────────────────────────────────────────────
/**
 * Receives the edited [value] (text + cursor/selection) for this buffer. When
 * [value]'s text actually differs from the current text, marks the buffer
 * dirty and records a fresh history snapshot. A same-text change (cursor or
 * selection only) still updates [OpenTab.textFieldValue], but never touches
 * the undo stack or the dirty flag.
 */
fun onTextFieldChange(activeTab: OpenTab, value: TextFieldValue) {
    // The comparison has to happen before textFieldValue is replaced, since it tests the new text
    // against the old one; a change of cursor or selection alone skips it.
    if (value.text != activeTab.textFieldValue.text) {
        activeTab.isDirty = true
        activeTab.history.push(value)
    }
    activeTab.textFieldValue = value
}

// ── Undo / Redo ──────────────────────────────────────────────────────────────
/** Steps the buffer back one undo step, restoring its prior edit + selection. */
fun undoEdit(activeTab: OpenTab) {
    // history.undo is handed the current value, and a null result leaves the buffer as it is.
    // isDirty keeps whatever value it had.
    activeTab.history.undo(activeTab.textFieldValue)?.let {
        activeTab.textFieldValue = it
    }
}

/** Steps the buffer forward one redo step. No-op with nothing to redo. */
fun redoEdit(activeTab: OpenTab) {
    // A null from history.redo leaves the buffer untouched, and isDirty keeps its value here too.
    activeTab.history.redo()?.let {
        activeTab.textFieldValue = it
    }
}

// ── Save ─────────────────────────────────────────────────────────────────────
/** Hands the current text to [onSaveFile], marks the buffer clean, and shows a brief confirmation. */
fun saveTab(
    onSaveFile: (path: String, content: String) -> Unit,
    activeTab: OpenTab,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    onSaveFile(activeTab.fileItem.path, activeTab.textFieldValue.text)
    // isDirty is cleared as soon as onSaveFile returns; nothing here waits for or checks an
    // outcome from it.
    activeTab.isDirty = false
    coroutineScope.launch {
        snackbarHostState.showSnackbar("${activeTab.fileItem.name} saved", duration = SnackbarDuration.Short)
    }
}

/**
 * Flips the flag with no snackbar, unlike the three-argument version the command palette uses.
 */
fun toggleWordWrap(activeWordWrap: MutableState<Boolean>) {
    activeWordWrap.activeWordWrap = !activeWordWrap.activeWordWrap
}

/**
 * Replaces the snippet's prefix just before the cursor with the snippet body
 * and places the cursor after the inserted body.
 */
private fun expandSnippet(activeTab: OpenTab, match: CodeSnippet) {
    // Replace the word before the cursor with the snippet highlighted in the accessory bar
    val tfv = activeTab.textFieldValue
    val cursor = tfv.selection.start
    val fullText = tfv.text
    // The prefix is taken to sit just before the cursor, as the accessory bar's word match gives
    // it. Example: "x for" with the cursor at 5 and prefix "for" gives wordStart 2; a prefix
    // longer than the text before the cursor clamps to 0.
    val wordStart = (cursor - match.prefix.length).coerceAtLeast(0)
    val before = fullText.substring(0, wordStart)
    val after = fullText.substring(cursor)
    val newText = before + match.body + after
    // The cursor lands right after the body. Example: "x for" with the cursor at 5, prefix "for"
    // and body "for (i in 0 until n) {}" gives "x for (i in 0 until n) {}" with the cursor at 2 +
    // 23 = 25.
    val newCursor = wordStart + match.body.length
    activeTab.textFieldValue = tfv.copy(
        text = newText,
        selection = TextRange(newCursor),
    )
    activeTab.isDirty = true
    activeTab.history.push(activeTab.textFieldValue)
}

/**
 * Inserts [text] at the cursor. A four-space insertion expands
 * [matchingSnippet] instead when one is given.
 */
fun insertText(matchingSnippet: CodeSnippet?, activeTab: OpenTab, text: String) {
    // Exactly four spaces with a matched snippet expand that snippet; any other text, or four
    // spaces with no match, is inserted at the cursor.
    if (text == "    " && matchingSnippet != null) {
        expandSnippet(activeTab, matchingSnippet)
    } else {
        val tfv = activeTab.textFieldValue
        val cursor = tfv.selection.start
        val fullText = tfv.text
        val before = fullText.substring(0, cursor)
        val after = fullText.substring(cursor)
        // Insertion uses selection.start only, so selected text stays after the inserted text.
        // Example: "ab" with the cursor at 1 and text "()" gives "a()b" with the cursor at 3.
        val inserted = before + text + after
        activeTab.textFieldValue =
            tfv.copy(text = inserted, selection = TextRange(cursor + text.length))
        activeTab.isDirty = true
        activeTab.history.push(activeTab.textFieldValue)
    }
}

internal fun openGitSheetAndRefresh(
    isGitSheetOpen: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    gitManager: GitManager,
    project: Project,
    stagedPaths: MutableState<Set<String>>,
    gitStatus: MutableState<GitRepositoryStatus>
) {
    isGitSheetOpen.value = true
    refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
}

internal fun openPushGitHubDialog(showPushGitHubDialog: MutableState<Boolean>) {
    showPushGitHubDialog.value = true
}

internal fun closeGoToLineDialog(showGoToLineDialog: MutableState<Boolean>) {
    showGoToLineDialog.value = false
}

internal fun goToLine(activeTab: OpenTab, targetLine: Int) {
    // Lines are split on "\n" and the cursor is placed at the start of the target line. Example:
    // "ab\ncde\nf" with target 3 sums 3 + 4 = 7, the start of "f"; a target past the end goes to
    // the start of the last line, and 1 or less gives 0.
    val lines = activeTab.textFieldValue.text.split("\n")
    // Offset of the line start: lengths of the preceding lines plus one newline each.
    var targetPos = 0
    val lineCount = (targetLine - 1).coerceAtMost(lines.lastIndex)
    for (i in 0 until lineCount) {
        targetPos += lines[i].length + 1
    }
    activeTab.textFieldValue = activeTab.textFieldValue.copy(
        selection = TextRange(targetPos.coerceIn(0, activeTab.textFieldValue.text.length))
    )
}

internal fun closeChangeLanguageDialog(showChangeLanguageDialog: MutableState<Boolean>) {
    showChangeLanguageDialog.value = false
}

internal fun changeTabLanguage(
    openTabs: SnapshotStateList<OpenTab>,
    activeTab: OpenTab,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    newLang: Language
) {
    // The tab is looked up again with indexOf; when it is no longer in the list nothing is set,
    // but the snackbar still appears. The message uses the Language value's toString.
    val tabIdx = openTabs.indexOf(activeTab)
    if (tabIdx >= 0) {
        openTabs[tabIdx].customLanguage = newLang
    }
    coroutineScope.launch {
        snackbarHostState.showSnackbar("Language changed to $newLang")
    }
}

internal fun closeAiPushDialog(showAiPushDialog: MutableState<Boolean>) {
    showAiPushDialog.value = false
}

internal fun pushToGitHub(
    onPushMultipleFilesToGitHub: ((String, String, List<Pair<String, String>>, String, String, Boolean) -> Unit)?,
    onPushFileToGitHub: (String, String, String, String, String, String) -> Unit,
    owner: String,
    repo: String,
    files: List<Pair<String, String>>,
    msg: String,
    targetBranch: String,
    createNew: Boolean
) {
    // Same routing as pushFilesToGitHub, without its save step or dialog flag.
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

/**
 * Push dialog for collected files. It fills the repository and token fields from preferences,
 * starts with every displayed file selected, and on confirm calls onPush with owner, repo,
 * selected files, message, branch and whether to create that branch.
 */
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
    // PreferencesManager is created from the current context and remembered, so one instance
    // serves this dialog's flows and writes while it stays composed.
    val preferencesManager = remember { PreferencesManager(context) }
    // Load token from preferences
    val savedToken by preferencesManager.githubTokenFlow.collectAsState("")
    val savedRepo by preferencesManager.updateRepoFlow.collectAsState("example-owner/example-repo")
    // Default repository order: the project's linked repo, then the saved value, then the
    // placeholder. Example: linkedRepo "" and saved "me/app" give "me/app"; a linkedRepo of
    // "team/site" wins over both.
    val defaultRepoValue = if (!linkedRepo.isBlank()) linkedRepo else if (savedRepo.isBlank()) "example-owner/example-repo" else savedRepo
    // Keyed by the default, so when the saved value loads after the first frame the field is reset
    // to it, replacing anything typed before the default changed.
    val repoInput = remember(defaultRepoValue) { mutableStateOf(defaultRepoValue) }
    // The token flow starts at "", so the first frame shows an empty token; when the saved token
    // arrives the key changes and the field takes it.
    val tokenInput = remember(savedToken) { mutableStateOf(savedToken) }
    val isTokenVisible = remember { mutableStateOf(false) }
    val commitMessageInput = remember { mutableStateOf("chore: update files via OpenCodex") }
    // The current-branch mode is selected by default.
    val branchMode = remember { mutableIntStateOf(1) }
    // The suffix is the last four digits of the millisecond clock, without zero padding. Example:
    // a clock ending in 1234567 gives "patch-4567", and one ending in 1000042 gives "patch-42". It
    // is remembered, so it stays fixed while the dialog is open.
    val customBranchName = remember { mutableStateOf("patch-" + System.currentTimeMillis() % 10000L) }
    // The All Files view starts on only when there are no changed files but some files exist, so
    // the first list shown is not empty when files exist. The key is whether changedFiles is
    // empty, so a new result that flips this resets the choice.
    val showAllFiles = remember(filesResult.changedFiles.isEmpty()) {
        mutableStateOf(filesResult.changedFiles.isEmpty() && !filesResult.allFiles.isEmpty())
    }
    val displayedFiles = remember(showAllFiles.value, filesResult) {
        if (showAllFiles.value) filesResult.allFiles else filesResult.changedFiles
    }
    // Track selected file paths
    // Every displayed file starts out selected.
    val selectedPaths = remember(displayedFiles) {
        // The selection is rebuilt whenever displayedFiles changes, so switching between Changed
        // and All Files reselects every shown file and discards manual choices.
        val paths = mutableStateListOf<String>()
        paths.addAll(displayedFiles.map { it.first })
        paths
    }
    // The key is a copy of the selection, so each toggle yields a new key and the filter re-runs.
    // Filter files map from selected paths
    val selectedFiles = remember(selectedPaths.toList(), displayedFiles) {
        displayedFiles.filter { selectedPaths.contains(it.first) }
    }
    // The confirm button gets selectedFiles and the branch state, and the text body gets the
    // editable fields and the SnapshotStateList itself, so checkbox changes there flow back into
    // selectedFiles here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PushAllChangedFilesConfirmButton(
                selectedFiles, repoInput, coroutineScope, preferencesManager, tokenInput, currentBranch,
                onPush, branchMode, customBranchName, commitMessageInput
            )
        },
        dismissButton = {
            DismissButton(onDismiss)
        },
        title = {
            PushAllChangedFilesHeader(filesResult)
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

// Body of the push dialog: repository, token, commit message, branch mode, and the changed or all
// files with their checkboxes.
@Composable
private fun PushAllChangedFilesDialogText(
    repoInput: MutableState<String>,
    tokenInput: MutableState<String>,
    coroutineScope: CoroutineScope,
    preferencesManager: PreferencesManager,
    displayedFiles: List<Pair<String, String>>,
    isTokenVisible: MutableState<Boolean>,
    commitMessageInput: MutableState<String>,
    branchMode: MutableIntState,
    currentBranch: String,
    customBranchName: MutableState<String>,
    showAllFiles: MutableState<Boolean>,
    filesResult: ProjectGitHubFilesResult,
    selectedPaths: SnapshotStateList<String>
) {
    // The body scrolls, so a long file list does not push the fields out of reach inside the
    // dialog.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        OutlinedTextField(
            value = repoInput.value,
            onValueChange = { repoInput.value = it },
            modifier = Modifier.fillMaxWidth().testTag("push_all_github_repo_input"),
            label = { Text("Target Repository (owner/repo)") },
            singleLine = true
        )
        // Each keystroke sets the field and launches a separate coroutine that passes the new text
        // to saveGithubTokenInput, so storing follows typing rather than waiting for Commit.
        OutlinedTextField(
            value = tokenInput.value,
            onValueChange = {
                tokenInput.value = it
                // Persist the token as it is typed
                coroutineScope.launch { saveGithubTokenInput(preferencesManager, it) }
            },
            modifier = Modifier.fillMaxWidth().testTag("push_all_github_token_input"),
            label = { Text("GitHub Token (PAT)") },
            singleLine = true,
            visualTransformation = if (isTokenVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { isTokenVisible.value = !isTokenVisible.value }) {
                    Icon(if (isTokenVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff, contentDescription = null)
                }
            }
        )
        OutlinedTextField(
            value = commitMessageInput.value,
            onValueChange = { commitMessageInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Commit Message") }
        )
        // branchMode and customBranchName are the same objects the confirm button reads, so the
        // option chosen here decides the branch at push time.
        BranchModeOptions(branchMode, currentBranch, customBranchName)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            Box(modifier = Modifier.clickable { hideAllFiles(showAllFiles) }) { ChangedFilesLabel(filesResult, showAllFiles) }
            Box(modifier = Modifier.clickable { showAllFilesTrue(showAllFiles) }) { AllFilesLabel(filesResult, showAllFiles) }
            // The Changed and All Files labels switch showAllFiles, which changes displayedFiles
            // and so resets the selection; Select All acts on the files currently shown.
            TextButton(onClick = { toggleSelectAll(selectedPaths, displayedFiles) }) { SelectAllLabel(selectedPaths, displayedFiles) }
        }
        PushAllChangedFilesList(displayedFiles, selectedPaths)
    }
}

// Branch-mode options of the push-all-changed-files dialog: three selectable
// rows, each with a radio button and two captions, plus a custom branch name
// field shown only for the custom mode.
// Modes: 1 = current branch, 0 = patch branch, 2 = new custom branch.
@Composable
private fun BranchModeOptions(
    branchMode: MutableIntState,
    currentBranch: String,
    customBranchName: MutableState<String>
) {
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {

        // Option: commit directly to current active branch
        Row(
            modifier = Modifier.fillMaxWidth().clickable { branchMode.intValue = 1 }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The row click and the radio button write the same value, so either target selects
            // the mode.
            RadioButton(
                selected = branchMode.intValue == 1,
                onClick = { branchMode.intValue = 1 }
            )
            Spacer(modifier = Modifier.width(6.dp))
            Column {
                Text("Current Branch ($currentBranch)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Text("Commit directly to active branch", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Option: reuse single dedicated AI patches branch
        Row(
            modifier = Modifier.fillMaxWidth().clickable { branchMode.intValue = 0 }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = branchMode.intValue == 0,
                onClick = { branchMode.intValue = 0 }
            )
            Spacer(modifier = Modifier.width(6.dp))
            Column {
                Text("Patch Branch (opencodex/ai-patches)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Text("Reuses single patch branch (no branch clutter)", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Option: create a new branch
        Row(
            modifier = Modifier.fillMaxWidth().clickable { branchMode.intValue = 2 }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = branchMode.intValue == 2,
                onClick = { branchMode.intValue = 2 }
            )
            Spacer(modifier = Modifier.width(6.dp))
            Column {
                Text("Create New Branch", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Text("Create custom branch", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Custom branch name input shown only if mode 2 specified
        // The name field is shown only in new-branch mode. Its text is kept while
        // hidden and comes back if that mode is chosen again.
        if (branchMode.intValue == 2) {
            OutlinedTextField(
                value = customBranchName.value,
                onValueChange = { customBranchName.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                label = { Text("Custom Branch Name") },
                singleLine = true
            )
        }
    }
}

@Composable
private fun RowScope.CommitAndPushLabel(selectedFiles: List<String>) {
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
        val nested = findFirstCodeFile(item.children)
        if (nested != null) return nested
    }
    return null
}

// Re-invokes PushAllChangedFilesDialog with the same arguments on recomposition.
@Composable
internal fun PushAllChangedFilesDialogUpdate(
    result: ProjectGitHubFilesResult,
    linkedRepo: String,
    currentBranch: String,
    onDismiss: () -> Unit,
    onPush: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit
) {
    // Positional: linkedRepo and currentBranch are both String, so swapping them
    // would compile unnoticed.
    PushAllChangedFilesDialog(result, linkedRepo, currentBranch, onDismiss, onPush)
}
