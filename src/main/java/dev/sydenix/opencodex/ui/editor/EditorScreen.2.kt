package dev.sydenix.opencodex.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.JetBrainsMono
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scaffold of the editor screen: top bar with project title, drawer toggle and actions, snackbar host and editor body. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun editorScreenContent(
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
    onSaveFile: (OpenTab, String) -> Unit,
    onUpdateFontSize: (Float) -> Unit,
    showCommandPalette: MutableState<Boolean>,
    isGitSheetOpen: MutableState<Boolean>,
    gitManager: GitManager?,
    stagedPaths: MutableState<List<String>>,
    gitStatus: MutableState<String>,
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
    aiMessages: List<AIMessage>,
    snackbarHostState: SnackbarHostState,
    onSendAiMessage: (String, String, String, Boolean, Boolean, List<String>) -> Unit,
    onCancelAiGeneration: () -> Unit,
    onClearAiChat: () -> Unit,
    onApplyCodeToFile: (String, String, String, Boolean) -> Unit,
    onResolveAiFilesForPush: (String, (List<File>) -> Unit) -> Unit,
    aiPushTargetFiles: MutableState<List<File>?>,
    showAiPushDialog: MutableState<Boolean>,
    isAiGenerating: Boolean,
    activeAiModelName: String,
    isFreeAiProvider: Boolean,
    onImportSafFiles: (List<Uri>, String, (Int) -> Unit) -> Unit,
    safImportFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    freeAiUnlockExpiryMs: Long,
    aiSwitcherState: AiSwitcherState,
    onGrantFreeAiUnlock: () -> Unit,
    onSwitchToFreeAi: () -> Unit,
    snippets: State<List<String>>,
    snippetManager: SnippetManager,
) {
    // Every dialog and sheet flag is handed on to editorBody as the same MutableState object, so a
    // flag set by a top-bar button here is the one the body reads. The innerPadding from the
    // Scaffold must reach editorBody, or the body would draw under the top bar.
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
                        // The project name is clamped to one line so a long name cannot push the
                        // title past the app bar height.
                        Text(
                            text = project.name,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Falls back to the placeholder when there is no active tab or the tab has
                        // no fileItem. Like the project name, it is kept to one line with an
                        // ellipsis so the two-line title stays a fixed height.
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
                        // drawerState.open() is a suspend call that runs the open animation, so it
                        // is launched in coroutineScope instead of called from onClick directly.
                        // The click only ever opens the drawer and never calls close.
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = "Toggle Navigation Panel",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                actions = {
                    IconButton(
                        onClick = onOpenOutput,
                        modifier = Modifier.testTag("editor_open_output_btn")
                    ) {
                        // Output and settings are delegated to the caller through onOpenOutput and
                        // onOpenSettings; this screen keeps no state for either.
                        Icon(
                            imageVector = Icons.Default.Terminal,
                            contentDescription = "Open Output Panel",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("editor_open_settings_btn")) {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = "Settings",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    IconButton(onClick = { showCommandPalette.value = true }, modifier = Modifier.testTag("editor_command_palette_btn")) {
                        // The palette, AI sheet and push dialog buttons only ever set their flag
                        // to true. Closing each one relies on the flag being set back to false
                        // wherever it is read.
                        Icon(
                            imageVector = Icons.Default.Keyboard,
                            contentDescription = "Command Palette",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    IconButton(
                        onClick = { isGitSheetOpen.value = true; gitStatus.value = "Fetching index..."; stagedPaths.value = gitManager?.getStagedFiles() ?: emptyList() },
                        modifier = Modifier.testTag("editor_open_git_btn")
                    ) {
                        // This button's click first opens the sheet, then sets a placeholder
                        // status, then reloads the staged list synchronously from gitManager. With
                        // no gitManager the staged list is reset to empty rather than keeping the
                        // previous value.
                        Icon(
                            imageVector = Icons.Default.History,
                            contentDescription = "Source Control",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    IconButton(
                        onClick = { isAiSheetOpen.value = true },
                        modifier = Modifier.testTag("editor_open_ai_btn")
                    ) {
                        // Opens the AI sheet without touching the chat state, so aiMessages and
                        // any running generation are kept across open and close.
                        Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = "AI Assistant",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    IconButton(
                        onClick = { showPushGitHubDialog.value = true },
                        modifier = Modifier.testTag("editor_github_push_btn")
                    ) {
                        // Only raises showPushGitHubDialog; no files are resolved or pushed from
                        // this button.
                        Icon(
                            imageVector = Icons.Default.CloudUpload,
                            contentDescription = "Push to GitHub",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        snackbarHost = { editorSnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        editorBody(
            innerPadding = innerPadding,
            project = project,
            openTabs = openTabs,
            activeTabIndex = activeTabIndex,
            activeTab = activeTab,
            editorFontSizeSp = editorFontSizeSp,
            activeWordWrap = activeWordWrap,
            onSaveFile = onSaveFile,
            onUpdateFontSize = onUpdateFontSize,
            isFindReplaceOpen = isFindReplaceOpen,
            findQuery = findQuery,
            replaceQuery = replaceQuery,
            currentMatchIndex = currentMatchIndex,
            autoIndent = autoIndent,
            coroutineScope = coroutineScope,
            drawerState = drawerState,
            snackbarHostState = snackbarHostState,
            showChangeLanguageDialog = showChangeLanguageDialog,
            isGitSheetOpen = isGitSheetOpen,
            gitManager = gitManager,
            stagedPaths = stagedPaths,
            gitStatus = gitStatus,
            showGoToLineDialog = showGoToLineDialog,
            showEmptyNewFileDialog = showEmptyNewFileDialog,
            showEmptyNewFolderDialog = showEmptyNewFolderDialog,
            onImportSafFiles = onImportSafFiles,
            safImportFilesLauncher = safImportFilesLauncher,
            importTargetDir = importTargetDir,
            aiMessages = aiMessages,
            isAiSheetOpen = isAiSheetOpen,
            onSendAiMessage = onSendAiMessage,
            onCancelAiGeneration = onCancelAiGeneration,
            onClearAiChat = onClearAiChat,
            onApplyCodeToFile = onApplyCodeToFile,
            onResolveAiFilesForPush = onResolveAiFilesForPush,
            aiPushTargetFiles = aiPushTargetFiles,
            showAiPushDialog = showAiPushDialog,
            isAiGenerating = isAiGenerating,
            activeAiModelName = activeAiModelName,
            isFreeAiProvider = isFreeAiProvider,
            freeAiUnlockExpiryMs = freeAiUnlockExpiryMs,
            aiSwitcherState = aiSwitcherState,
            onGrantFreeAiUnlock = onGrantFreeAiUnlock,
            onSwitchToFreeAi = onSwitchToFreeAi,
            snippets = snippets,
            snippetManager = snippetManager
        )
    }
}
