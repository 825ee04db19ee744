package dev.sydenix.opencodex.ui.editor

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.core.git.GitRepositoryStatus
import dev.sydenix.opencodex.data.ai.PatchApplyResult
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.assistant.AiAssistantSheet
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import java.io.File
import kotlin.io.relativeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun EditorScreen(
    project: Project,
    gitManager: GitManager,
    onSendAiMessage: (String, String?, String?, String?, String?, Boolean) -> Unit,
    onClearAiChat: () -> Unit,
    onCancelAiGeneration: () -> Unit,
    isAiGenerating: Boolean,
    aiMessages: List<OracChatMessage>,
    aiSwitcherState: AiSwitcherState,
    activeAiModelName: String,
    isFreeAiProvider: Boolean,
    freeAiUnlockExpiryMs: Long,
    onGrantFreeAiUnlock: () -> Unit,
    onSwitchToFreeAi: () -> Unit,
    onApplyCodeToFile: (String, String, String?, (PatchApplyResult) -> Unit) -> Unit,
    onResolveAiFilesForPush: (String, Boolean) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()

    // File tree drawer state
    val drawerState = rememberDrawerState(DrawerValue.Open)

    // Editor state variables
    val openTabs = remember { mutableStateListOf<OpenTab>() }
    var activeTabIndex by remember { mutableStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Dropdown and Dialog visibility states
    var showChangeLanguageDialog by remember { mutableStateOf(false) }
    var isGitSheetOpen by remember { mutableStateOf(false) }

    // Kept as a MutableState object rather than a delegate so EditorAiSheet can close the sheet by
    // writing to it.
    val isAiSheetOpen = remember { mutableStateOf(false) }

    // Git Status tracker
    val gitStatus = remember { mutableStateOf(GitRepositoryStatus()) }

    var showEmptyNewFileDialog by remember { mutableStateOf(false) }
    var showEmptyNewFolderDialog by remember { mutableStateOf(false) }

    // Persistent parent path for Android Storage Access Framework (SAF) imports
    var importTargetDir by remember { mutableStateOf("") }

    val safImportFilesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { }

    val stagedPaths = remember { mutableStateOf(emptySet<String>()) }

    // getOrNull gives null when there are no tabs or the index is past the end, so every use of
    // activeTab has to handle null.
    val activeTab = openTabs.getOrNull(activeTabIndex)

    var showGoToLineDialog by remember { mutableStateOf(false) }

    // State variables for AI to Editor integration popups
    val showAiPushDialog = remember { mutableStateOf(false) }
    // Shared with the push and resolve handlers as a MutableState; null means no target files have
    // been chosen.
    val aiPushTargetFiles = remember { mutableStateOf<List<String>?>(null) }

    fun onSnippetSelected(snippet: CodeSnippet) {
        expandSnippet(activeTab, snippet)
    }

    fun openChangeLanguageDialog() {
        showChangeLanguageDialog = true
    }

    fun openGitSheet() {
        isGitSheetOpen = true
        // Status is reloaded each time the sheet opens, so it reflects the files on disk at that
        // moment.
        refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
    }

    fun openGoToLineDialog() {
        showGoToLineDialog = true
    }

    fun openNewFileDialog() {
        showEmptyNewFileDialog = true
    }

    fun openNewFolderDialog() {
        showEmptyNewFolderDialog = true
    }

    fun launchSafImport() {
        importTargetDir = ""
        safImportFilesLauncher.launch(arrayOf("*/*"))
    }

    fun closeDrawer() {
        // drawerState.close suspends while it animates, so it needs a coroutine.
        coroutineScope.launch {
            drawerState.close()
        }
    }

    // Returns the full width unchanged, so the sheet starts and ends fully off the right edge.
    fun keepInt(value: Int): Int = value

    fun keepIntAgain(value: Int): Int = value

    // AI Right Sidebar Sheet Overlay, sliding in and out by its full width
    AnimatedVisibility(
        visible = isAiSheetOpen.value,
        enter = slideInHorizontally { keepInt(it) },
        exit = slideOutHorizontally { keepIntAgain(it) }
    ) {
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

private fun closeAiSheet(isAiSheetOpen: MutableState<Boolean>) {
    isAiSheetOpen.value = false
}

@Composable
private fun EditorAiSheet(
    aiMessages: List<OracChatMessage>,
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
    onResolveAiFilesForPush: (String, Boolean) -> Unit,
    snackbarHostState: SnackbarHostState,
    openTabs: SnapshotStateList<OpenTab>,
    aiPushTargetFiles: MutableState<List<String>?>,
    showAiPushDialog: MutableState<Boolean>,
    isAiSheetOpen: MutableState<Boolean>,
    animatedVisibilityScope: AnimatedVisibilityScope,
    activeTab: OpenTab?
) {
    val currentContent = activeTab?.textFieldValue?.text
    // min and max keep a backward selection in order for substring; an empty selection yields null
    // rather than "".
    val selectedText = activeTab?.let { tab ->
        if (tab.textFieldValue.selection.length > 0) tab.textFieldValue.text.substring(tab.textFieldValue.selection.min, tab.textFieldValue.selection.max) else null
    }
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // A non-zero bottom IME inset means the keyboard is showing, and the sheet then grows from 78%
    // to 96% of the height.
    val isImeOpen = imeBottom > 0

    // Every send carries the active tab's name, language, full text and selection. All of them are
    // null when no tab is open.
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
            handleAiPushRequest(
                activeTab,
                openTabs,
                onResolveAiFilesForPush,
                project,
                animatedVisibilityScope,
                aiPushTargetFiles,
                showAiPushDialog,
                filePath,
                code
            )
        },
        { filePaths ->
            resolveAiPushFiles(
                openTabs,
                onResolveAiFilesForPush,
                animatedVisibilityScope,
                project,
                aiPushTargetFiles,
                showAiPushDialog,
                filePaths
            )
        },
        { closeAiSheet(isAiSheetOpen) },
        Modifier.fillMaxHeight(if (isImeOpen) 0.96f else 0.78f)
    )
}

private fun insertIntoActiveTab(
    activeTab: OpenTab?,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    codeToInsert: String
) {
    activeTab?.let { tab ->
        val currentCursor = tab.textFieldValue.selection.start
        val text = tab.textFieldValue.text
        val prefix = text.substring(0, currentCursor)
        val suffix = text.substring(currentCursor)
        val finalText = prefix + codeToInsert + suffix
        val newValue = tab.textFieldValue.copy(
            text = finalText,
            selection = TextRange(currentCursor + codeToInsert.length)
        )
        tab.textFieldValue = newValue
        tab.isDirty = true
        // The new value goes into history only after it is assigned, so undo sees the same state
        // the editor shows.
        tab.history.push(newValue)
        coroutineScope.launch {
            snackbarHostState.showSnackbar("Code snippet successfully inserted into ${tab.fileItem.name}")
        }
    }
}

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
    val cleanTarget = filePath.trim().trimStart('/').replace('\\', '/')
    val matchingTab = openTabs.find { tab ->
        val relPath = try {
            // relativeTo throws when the tab's file cannot be expressed relative to the project
            // root, so the bare file name is used instead.
            File(tab.fileItem.path).relativeTo(project.rootDir).path.replace('\\', '/')
        } catch (_: Throwable) {
            tab.fileItem.name
        }
        // A target without any slash also matches by file name alone, and the first matching tab
        // wins when several open tabs share that name.
        relPath == cleanTarget || (!cleanTarget.contains('/') && tab.fileItem.name == cleanTarget)
    }
    // Stays null when the file is not open in any tab, and that null is what gets passed on as the
    // original code.
    val originalCode = matchingTab?.textFieldValue?.text
    onApplyCodeToFile(filePath, code, originalCode) { result ->
        if (result.success && matchingTab != null) {
            val updatedValue = TextFieldValue(
                text = result.mergedContent,
                selection = TextRange(0)
            )
            matchingTab.textFieldValue = updatedValue
            matchingTab.history.push(updatedValue)
            // Unlike a plain insertion, an applied patch leaves the tab marked as not dirty.
            matchingTab.isDirty = false
        }
        coroutineScope.launch {
            snackbarHostState.showSnackbar(
                if (result.success) "Patch applied"
                else "Patch failed to apply automatically"
            )
        }
        // Called on failure as well as success, so the sheet always gets an answer.
        onSheetResult(result.success)
    }
}
