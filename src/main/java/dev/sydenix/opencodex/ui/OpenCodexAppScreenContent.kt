/*
 * Turns the current Screen into one of four screens (Home, Editor, Output or Settings) and
 * connects each screen's callbacks to OpenCodexViewModel through small top-level helpers, most of
 * them a single forwarding call. The caller hoists every value as a State. Each branch reads only
 * its own States, so a change to a value used only by another screen does not recompose the one on
 * display. Helpers that need the open project cast the Screen to Screen.Editor and are wired only
 * from the Editor branch. View-model results come back through toast helpers, and
 * NavigationBarContent with onBottomNavSizeChanged drive the bottom bar.
 */
package dev.sydenix.opencodex.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.OutputRecommendation
import dev.sydenix.opencodex.core.runner.ProjectExecutionEngine
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.core.updater.GitHubRelease
import dev.sydenix.opencodex.data.ai.PatchApplyResult
import dev.sydenix.opencodex.data.github.GitHubUser
import dev.sydenix.opencodex.data.github.GitSigningConfig
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import dev.sydenix.opencodex.ui.editor.EditorScreen
import dev.sydenix.opencodex.ui.home.HomeScreen
import dev.sydenix.opencodex.ui.output.OutputScreen
import dev.sydenix.opencodex.ui.settings.SettingsScreen
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the screen AnimatedContent: builds the current screen (Home, Editor, Output,
// Settings) and wires its callbacks to the view model.
@Composable
internal fun AnimatedContentScope.OpenCodexAppScreenContent(
    viewModel: OpenCodexViewModel,
    context: Context,
    projectsState: State<List<Project>>,
    coroutineScope: CoroutineScope,
    darkThemeState: State<Boolean>,
    bottomNavReservedPadding: Dp,
    activeAiDisplayLabel: String,
    aiSwitcherState: AiSwitcherState,
    isFreeAiProvider: Boolean,
    availableReleaseState: State<GitHubRelease?>,
    isCloningRepoState: State<Boolean>,
    cloneStatusMessageState: State<String?>,
    postUpdateNoticeState: State<String?>,
    freeAiUnlockExpiryMsState: State<Long>,
    activeFilesState: State<List<FileItem>>,
    fontSizeSpState: State<Float>,
    wordWrapState: State<Boolean>,
    autoIndentState: State<Boolean>,
    aiMessagesState: State<List<AiMessage>>,
    isAiGeneratingState: State<Boolean>,
    activeProjectRepoMetaState: State<ProjectRepoMetadata?>,
    pendingFilesToOpenState: State<List<String>>,
    selectedOutputProjectIdState: State<String?>,
    outputProfileState: State<ProjectExecutionProfile?>,
    deviceToolchainState: State<DeviceToolchainInfo?>,
    outputLogsState: State<List<OutputLogEntry>>,
    outputWorkingDirState: State<String?>,
    isOutputRunningState: State<Boolean>,
    builtApkFileState: State<File?>,
    outputCommandHistoryState: State<List<String>>,
    webPreviewFileState: State<File?>,
    outputProjectRepoMetaState: State<ProjectRepoMetadata?>,
    githubTokenState: State<String>,
    outputAiMessagesState: State<List<AiMessage>>,
    isOutputAiGeneratingState: State<Boolean>,
    activeRecommendationState: State<OutputRecommendation?>,
    showRecommendationPopupState: State<Boolean>,
    isInstallingRecommendationState: State<Boolean>,
    aiProviderState: State<String>,
    aiModelState: State<String>,
    openRouterApiKeyState: State<String>,
    geminiApiKeyState: State<String>,
    openAiApiKeyState: State<String>,
    anthropicApiKeyState: State<String>,
    openRouterApiKeysState: State<List<String>>,
    geminiApiKeysState: State<List<String>>,
    openAiApiKeysState: State<List<String>>,
    anthropicApiKeysState: State<List<String>>,
    customAiUrlState: State<String>,
    customAiKeyState: State<String>,
    customAiModelState: State<String>,
    customAiEndpointsState: State<List<CustomAiEndpoint>>,
    activeCustomAiIdState: State<String>,
    ollamaUrlState: State<String>,
    ollamaModelState: State<String>,
    aiTestResultState: State<Result<String>?>,
    isTestingConnectionState: State<Boolean>,
    liveModelsByProviderState: State<Map<AiProvider, List<AiModel>>>,
    isFetchingModelsState: State<Boolean>,
    modelFetchStatusState: State<String?>,
    githubUsernameState: State<String>,
    gitHubUserState: State<GitHubUser?>,
    gitSigningConfigState: State<GitSigningConfig?>,
    updateRepoState: State<String>,
    updateLandingUrlState: State<String>,
    lastUpdateCheckState: State<String?>,
    isCheckingUpdateState: State<Boolean>,
    updateCheckStatusState: State<String?>,
    snippetsState: State<List<CodeSnippet>>,
    screen: Screen,
) {
    // The branch is chosen by the runtime type of screen. Editor and Output carry data (the open
    // project, and an optional project id for Output), while Home and Settings are used as single
    // objects. States are read with by-delegates inside each branch, so a State's changes
    // recompose this function only while its branch is the one shown.
    when (screen) {
        is Screen.Home -> {
            // onRestoreBackup opens the picked uri through the ContentResolver; if openInputStream
            // returns null, the callback does nothing and shows no message.
            // onDownloadAndInstallUpdate does nothing when no release is known, and otherwise
            // prefers apkDownloadUrl, falling back to htmlUrl when that is null. onQuickStart is
            // handed projectsState itself, not the list read here. The clone callback receives
            // folder name, token and branch in that order, but hands cloneGitHubRepository the
            // branch before the folder name and token.
            val projects by projectsState
            val availableRelease by availableReleaseState
            val isCloningRepo by isCloningRepoState
            val cloneStatusMessage by cloneStatusMessageState
            val postUpdateNotice by postUpdateNoticeState
            val darkTheme by darkThemeState
            // The free-AI expiry, isFreeAiProvider and bottomNavReservedPadding pass through
            // unchanged. HomeScreen's grant and switch handlers are its own, separate from the
            // helpers the Editor and Output branches share.
            val freeAiUnlockExpiryMs by freeAiUnlockExpiryMsState
            // onOpenOutputProfile opens the Output screen, which picks the project to show. The
            // theme write runs in coroutineScope.launch, so it happens after the click handler
            // returns.
            HomeScreen(projects = projects, availableRelease = availableRelease, isCloningRepo = isCloningRepo, cloneStatusMessage = cloneStatusMessage, postUpdateNotice = postUpdateNotice, onDismissPostUpdateNotice = { dismissPostUpdateNotice(viewModel) }, onRestorePreUpdateBackup = { restorePreUpdateBackup(viewModel, context) }, onDownloadAndInstallUpdate = { availableRelease?.let { prepareUpdateDownload(viewModel, context, it.apkDownloadUrl ?: it.htmlUrl) } }, onProjectClick = { project ->
                openProjectEditor(viewModel, project)
            }, onCreateProject = { name, template ->
                createProjectFromTemplate(viewModel, name, template)
            }, onOpenExisting = { uri ->
                importSafFolder(viewModel, context, uri)
            }, onUploadProject = { selections ->
                importSafFiles(viewModel, context, selections)
            }, onCloneGitHubRepo = { cloneUrl, folderName, tokenOverride, branchOverride ->
                cloneGitHubRepository(viewModel, context, cloneUrl, branchOverride, folderName, tokenOverride)
            }, onDeleteProject = { projectId -> deleteProject(viewModel, projectId) }, onDismissUpdate = { dismissReleaseUpdate(viewModel) }, onExportProjects = { exportWorkspaceBackup(viewModel, context) }, onExportBackupToUri = { uri ->
                exportWorkspaceBackupToUri(viewModel, context, uri)
            }, onRestoreBackup = { uri ->
                context.contentResolver.openInputStream(uri)?.let { restoreWorkspaceBackup(viewModel, context, it) }
            }, onOpenAiModel = { openSettings(viewModel) }, onQuickStart = { openFirstProjectOrScratchpad(viewModel, projectsState) }, onOpenOutputProfile = { viewModel.navigateTo(Screen.Output()) }, isDarkTheme = darkTheme, onThemeChange = {
                toggleDarkTheme(coroutineScope, viewModel, darkThemeState)
            }, freeAiUnlockExpiryMs = freeAiUnlockExpiryMs,
                isFreeAiProvider = isFreeAiProvider,
                onGrantFreeAiUnlock = { grantFreeAi24HourUnlockOff(viewModel) },
                onSwitchToFreeAi = { switchToFreeAiProvider(viewModel) },
                bottomNavReservedPadding = bottomNavReservedPadding)
        }
        is Screen.Editor -> {
            // screen is smart-cast to Screen.Editor inside this branch, so project is the one this
            // editor was opened with. The callbacks below still pass screen itself, and the
            // helpers cast it back to Screen.Editor to reach the project id and root.
            val project = screen.project
            val activeFiles by activeFilesState
            val fontSizeSp by fontSizeSpState
            val wordWrap by wordWrapState
            val autoIndent by autoIndentState
            val aiMessages by aiMessagesState
            val isAiGenerating by isAiGeneratingState
            val activeProjectRepoMeta by activeProjectRepoMetaState
            val pendingFilesToOpen by pendingFilesToOpenState
            val freeAiUnlockExpiryMs by freeAiUnlockExpiryMsState
            // This branch has no BackHandler; back navigation reaches the view model only through
            // the onNavigateHome callback given to EditorScreen. roomFilesFlow comes from a direct
            // call to getRoomFilesForProject, which runs again on every recomposition of this
            // branch.
            val snippetManager = remember { SnippetManager(context) }
            // The remember above has no keys, so one SnippetManager is built when this branch
            // enters composition and kept while it stays there; leaving the Editor and returning
            // builds a new one. onCreateFileInRoom ignores its first argument and always creates
            // the file with empty template content. onRenameItem and onDeleteItem hand on only
            // item.path, and onGrantFreeAiUnlock calls grantFreeAi24HourUnlock(false). linkedRepo
            // is an empty string when there is no repo metadata or no linked owner/repo.
            EditorScreen(project = project, projectFiles = activeFiles, snippetManager = snippetManager, editorFontSizeSp = fontSizeSp, wordWrap = wordWrap, autoIndent = autoIndent, onSendAiMessage = { prompt, fileName, lang, content, sel, repoScope ->
                sendAiMessage(viewModel, screen, prompt, fileName, lang, content, sel, repoScope)
            }, onClearAiChat = { onClearAiChat(viewModel) }, onCancelAiGeneration = { onCancelAiGeneration(viewModel) }, isAiGenerating = isAiGenerating, aiMessages = aiMessages, aiSwitcherState = aiSwitcherState, activeAiModelName = activeAiDisplayLabel, isFreeAiProvider = isFreeAiProvider, freeAiUnlockExpiryMs = freeAiUnlockExpiryMs, onGrantFreeAiUnlock = {
                onDisableFreeAi24HourUnlock(viewModel)
            }, onSwitchToFreeAi = { onSwitchToFreeAi(viewModel) }, onApplyCodeToFile = { filePath, code, inMemoryContent, onResult ->
                applyAiFileChange(viewModel, screen, context, filePath, code, inMemoryContent, onResult)
            }, onResolveAiFilesForPush = { fileBlocks, openTabs ->
                resolveAiFileChanges(viewModel, screen, fileBlocks, openTabs)
            }, onLoadFileContent = { path ->
                viewModel.readFileContent(path)
            }, onSaveFile = { path, content -> saveFile(viewModel, path, content) }, onUpdateFontSize = { size ->
                updateEditorFontSize(viewModel, size)
            }, onRefreshFiles = { expandedPaths -> loadProjectFiles(viewModel, screen, expandedPaths) }, onCreateFile = { parentPath, name ->
                createFile(viewModel, screen, parentPath, name)
            }, onCreateFolder = { parentPath, name ->
                createFolder(viewModel, screen, parentPath, name)
            }, onRenameItem = { item, newName ->
                renameItem(viewModel, screen, item.path, newName)
            }, onDeleteItem = { item ->
                deleteItem(viewModel, screen, item.path)
            }, roomFilesFlow = viewModel.getRoomFilesForProject(screen.project.id), onCreateFileInRoom = { _, parentPath, name ->
                onCreateFileInRoom(viewModel, screen, context, File(parentPath), name, "")
            }, onCreateDirectoryInRoom = { _, parentPath, name ->
                onCreateDirectoryInRoom(viewModel, screen, context, File(parentPath), name)
            }, onDeleteFileInRoom = { entity ->
                onDeleteFileInRoom(viewModel, screen, context, entity)
            }, pendingFilesToOpen = pendingFilesToOpen, onClearPendingFilesToOpen = {
                consumePendingFilesToOpen(viewModel)
            }, onSyncRoomDisk = { onSyncDiskFilesToRoom(viewModel, screen, context) }, onImportSafFiles = { targetDir, uris, onImported ->
                importSafFilesToProject(viewModel, screen, context, targetDir, uris, onImported)
            }, onPushFileToGitHub = { owner, repo, filePath, content, msg, branch ->
                pushFileAndToast(viewModel, context, owner, repo, filePath, content, msg, branch)
            }, onPushMultipleFilesToGitHub = { owner, repo, files, msg, branch, createNew ->
                pushFilesAndToast(viewModel, context, owner, repo, files, msg, branch, createNew)
            }, onCollectFilesForPush = { openTabsByRelPath, gitChangedRelPaths ->
                viewModel.collectFilesForManualGitHubPush(project, openTabsByRelPath, gitChangedRelPaths)
            }, linkedRepo = activeProjectRepoMeta?.linkedOwnerRepo.orEmpty(), onOpenOutput = { onOpenOutputFromEditor(viewModel, screen) }, onOpenSettings = { onOpenSettings(viewModel) }, onNavigateHome = { onOpenHome(viewModel) })
        }
        is Screen.Output -> {
            // While this branch is composed, system back returns Home instead of leaving the
            // activity. A BackHandler registered later, for example one inside OutputScreen, takes
            // precedence over this one while it is enabled.
            BackHandler { onReturnHome(viewModel) }
            // onRunProject does nothing while profile is null. In Kotlin APK mode it calls
            // compileKotlinProjectToApk(null, null), the same call onCompileApk makes. Otherwise
            // it runs only the first quick command, so a profile with three quick commands runs
            // just the first, and one with none makes the run action do nothing.
            val projects by projectsState
            val selectedOutputProjectId by selectedOutputProjectIdState
            val profile by outputProfileState
            val deviceToolchain by deviceToolchainState
            val outputLogs by outputLogsState
            val outputWorkingDir by outputWorkingDirState
            val isOutputRunning by isOutputRunningState
            // onInstallBuilt reports a failed install launch in the output log rather than as a
            // toast: when launchApkInstallIntent returns false, it appends a WARN line tagged
            // INSTALL naming the APK file.
            val builtApkFile by builtApkFileState
            val outputCommandHistory by outputCommandHistoryState
            val webPreviewFile by webPreviewFileState
            val outputProjectRepoMeta by outputProjectRepoMetaState
            // githubToken comes from the same State the Settings branch reads, so a token saved in
            // Settings is what OutputScreen receives.
            val githubToken by githubTokenState
            val outputAiMessages by outputAiMessagesState
            val isOutputAiGenerating by isOutputAiGeneratingState
            val freeAiUnlockExpiryMs by freeAiUnlockExpiryMsState
            val activeRecommendation by activeRecommendationState
            val showRecommendationPopup by showRecommendationPopupState
            // onSelectProject only changes the view model's output selection, while
            // onOpenProjectInEditor navigates to a new Screen.Editor for that project. onOpenHome
            // goes through onOpenHomeFromPreview, which only navigates Home; calling
            // closeWebPreview is the job of the separate onCloseWebPreview callback.
            val isInstallingRecommendation by isInstallingRecommendationState
            // The AI label, the switcher state and the free-model flag come from the caller as
            // plain values and are shared with the Editor branch. This screen keeps its own AI
            // chat, using outputAiMessages, debugOutputWithAi and clearOutputAiChat, apart from the
            // editor chat. Declining a recommendation clears it; dismissing only hides the popup.
            OutputScreen(projects = projects, selectedProjectId = selectedOutputProjectId, profile = profile, deviceToolchain = deviceToolchain, logs = outputLogs, workingDir = outputWorkingDir, isRunning = isOutputRunning, builtApkFile = builtApkFile, commandHistory = outputCommandHistory, webPreviewFile = webPreviewFile, activeProjectRepoMeta = outputProjectRepoMeta, githubToken = githubToken, bottomNavReservedPadding = bottomNavReservedPadding, activeAiModelDisplayName = activeAiDisplayLabel, aiSwitcherState = aiSwitcherState, aiMessages = outputAiMessages, isAiGenerating = isOutputAiGenerating, isFreeAiModelsSelected = isFreeAiProvider, freeAiUnlockExpiryMs = freeAiUnlockExpiryMs, onRunProject = {
                profile?.let { if (it.isKotlinApkMode) onCompileKotlinProjectToApk(viewModel) else it.quickCommands.firstOrNull()?.let { cmd -> onRunTerminalCommand(viewModel, cmd) } }
            }, onStopExecution = { onStopOutputExecution(viewModel) }, onSendTerminalCommand = { onRunTerminalCommand(viewModel, it) }, onClearLogs = { onClearOutputLogs(viewModel) }, onInstallBuilt = { apk ->
                if (!ProjectExecutionEngine.launchApkInstallIntent(context, apk)) onAppendOutputLog(viewModel, "INSTALL", "No installer could open ${apk.name}", LogLevel.WARN)
            }, onShareBuilt = { apk -> ProjectExecutionEngine.shareApkIntent(context, apk) }, onAskAi = { customPrompt ->
                onDebugOutputWithAi(viewModel, customPrompt)
            }, onCancelAiGeneration = { onCancelOutputAiGeneration(viewModel) }, onApplySingleFix = { filePath, code, onDone ->
                onApplyOutputSingleFileFix(viewModel, filePath, code, onDone)
            }, onApplyAllFixes = { fileBlocks, rerunAfterApply, onDone ->
                onApplyAllOutputAiFixes(viewModel, fileBlocks, rerunAfterApply, onDone)
            }, onGrantFreeAiUnlock = { onDisableFreeAi24HourUnlock(viewModel) }, onSwitchToFreeAi = { onSwitchToFreeAi(viewModel) }, activeRecommendation = activeRecommendation, showRecommendationPopup = showRecommendationPopup, isInstallingRecommendation = isInstallingRecommendation, onDismissRecommendationPopup = { onDismissRecommendationPopup(viewModel, false) }, onAcceptRecommendation = { onInstallRecommendedPackagesAndRerun(viewModel) }, onDeclineRecommendation = { onDismissRecommendationPopup(viewModel, true) }, onReopenRecommendation = { onReopenRecommendationPopup(viewModel) }, onSelectProject = { onSelectOutputProject(viewModel, it) }, onOpenProjectInEditor = { onOpenEditor(viewModel, it) }, onClearChat = { onClearOutputAiChat(viewModel) }, onCompileApk = { onCompileKotlinProjectToApk(viewModel) }, onScaffoldAndroidApk = { onScaffoldAndroidApk(viewModel) }, onLinkRepoAndBuild = { ownerRepo, token, branch ->
                onLinkRepoAndBuildKotlinApk(viewModel, ownerRepo, token, branch)
            }, onCloseWebPreview = { onCloseWebPreview(viewModel) }, onOpenHome = { onOpenHomeFromPreview(viewModel) })
        }
        is Screen.Settings -> {
            // This works the same as the Output branch: system back returns Home
            // while Settings is composed.
            BackHandler { onReturnHome(viewModel) }
            // This branch reads more States than any other, so while Settings is shown, a change
            // to any of them recomposes this function and SettingsScreen. Examples are a new key
            // list or a model fetch status.
            val darkTheme by darkThemeState
            val fontSizeSp by fontSizeSpState
            val wordWrap by wordWrapState
            val autoIndent by autoIndentState
            val aiProvider by aiProviderState
            val aiModel by aiModelState
            // Each provider appears twice, as a single key and as a key list, and SettingsScreen
            // gets both. The single keys are saved through the save helpers, the lists through
            // onAddKey and onRemoveKey.
            val openRouterApiKey by openRouterApiKeyState
            val geminiApiKey by geminiApiKeyState
            val openAiApiKey by openAiApiKeyState
            val anthropicApiKey by anthropicApiKeyState
            val openRouterApiKeys by openRouterApiKeysState
            val geminiApiKeys by geminiApiKeysState
            val openAiApiKeys by openAiApiKeysState
            val anthropicApiKeys by anthropicApiKeysState
            // The URL, key and model here go back together through
            // coroutineScope.onCustomAiSettingsSaved, an extension called on the scope.
            // customAiEndpoints with activeCustomAiId is a separate list with its own add, update,
            // delete, select and test callbacks.
            val customAiUrl by customAiUrlState
            val customAiKey by customAiKeyState
            val customAiModel by customAiModelState
            val customAiEndpoints by customAiEndpointsState
            val activeCustomAiId by activeCustomAiIdState
            val freeAiUnlockExpiryMs by freeAiUnlockExpiryMsState
            val ollamaUrl by ollamaUrlState
            val ollamaModel by ollamaModelState
            val aiTestResult by aiTestResultState
            val isTestingConnection by isTestingConnectionState
            val liveModelsByProvider by liveModelsByProviderState
            val isFetchingModels by isFetchingModelsState
            val modelFetchStatus by modelFetchStatusState
            val githubUsername by githubUsernameState
            val githubToken by githubTokenState
            val gitHubUser by gitHubUserState
            val gitSigningConfig by gitSigningConfigState
            val updateRepo by updateRepoState
            val updateLandingUrl by updateLandingUrlState
            // availableRelease is shared with the Home branch. Here the download also prefers
            // apkDownloadUrl over htmlUrl but goes through onPrepareUpdateDownload, and does
            // nothing when no release is known.
            val availableRelease by availableReleaseState
            val lastUpdateCheck by lastUpdateCheckState
            // Collected here from the view model rather than passed in as a State, so collection
            // runs only while Settings is composed and starts from the flow's current value. Its
            // toggle writes straight to preferencesManager.setAutoCheckUpdates inside a launched
            // coroutine instead of going through a helper.
            val autoCheckUpdates by viewModel.autoCheckUpdates.collectAsState()
            val isCheckingUpdate by isCheckingUpdateState
            val updateCheckStatus by updateCheckStatusState
            // onTestConnection receives model before customUrl and passes them to
            // onTestAiConnection as customUrl then model. The snippet callbacks go through
            // onAddSnippet and onDeleteSnippet below. The settings export and import callbacks
            // reuse the workspace backup helpers.
            val snippets by snippetsState
            // Most single-value settings are written inside coroutineScope.launch. Key-list edits,
            // custom-endpoint edits and the active endpoint id call the view model directly from
            // the callback. onUpdateCustomEndpoint reuses saveCustomAiEndpoint with setActive =
            // false, so editing an endpoint does not ask for it to become the active one. Only
            // onAddCustomEndpoint passes the caller's choice. onUseFetchedModel saves the provider
            // and model through the view model, not through the aiProvider and aiModel setters
            // used above. The GitHub credentials and the landing URL also take the Context.
            SettingsScreen(isDarkTheme = darkTheme, onThemeChange = { dark ->
                coroutineScope.launch { saveDarkTheme(viewModel, dark) }
            }, editorFontSizeSp = fontSizeSp, onFontSizeChange = { size ->
                updateEditorFontSize(viewModel, size)
            }, editorWordWrap = wordWrap, onWordWrapChange = { wrap ->
                coroutineScope.launch { saveWordWrap(viewModel, wrap) }
            }, editorAutoIndent = autoIndent, onAutoIndentChange = { indent ->
                coroutineScope.launch { saveAutoIndent(viewModel, indent) }
            }, aiProvider = aiProvider, onAiProviderChange = { provider ->
                coroutineScope.launch { saveAiProvider(viewModel, provider) }
            }, aiModel = aiModel, onAiModelChange = { model ->
                coroutineScope.launch { saveAiModel(viewModel, model) }
            }, openRouterApiKey = openRouterApiKey, onOpenRouterApiKeyChange = { key ->
                coroutineScope.launch { saveOpenRouterApiKey(viewModel, key) }
            }, geminiApiKey = geminiApiKey, onGeminiApiKeyChange = { key ->
                coroutineScope.launch { saveGeminiApiKey(viewModel, key) }
            }, openAiApiKey = openAiApiKey, onOpenAiApiKeyChange = { key ->
                coroutineScope.launch { saveOpenAiApiKey(viewModel, key) }
            }, anthropicApiKey = anthropicApiKey, onAnthropicApiKeyChange = { key ->
                coroutineScope.launch { saveAnthropicApiKey(viewModel, key) }
            }, openRouterApiKeys = openRouterApiKeys, geminiApiKeys = geminiApiKeys, openAiApiKeys = openAiApiKeys, anthropicApiKeys = anthropicApiKeys, onAddKey = { provider, key ->
                onAddProviderApiKeys(viewModel, provider, key)
            }, onRemoveKey = { provider, key ->
                onRemoveProviderApiKey(viewModel, provider, key)
            }, customAiBaseUrl = customAiUrl, customAiApiKey = customAiKey, customAiModelId = customAiModel, onCustomAiSettingsChange = { url, key, model ->
                coroutineScope.onCustomAiSettingsSaved(viewModel, url, key, model)
            }, customAiEndpoints = customAiEndpoints, activeCustomAiId = activeCustomAiId, onAddCustomEndpoint = { endpoint, setActive ->
                onSaveCustomAiEndpoint(viewModel, endpoint, setActive)
            }, onActiveCustomAiIdChange = { endpointId ->
                onSelectCustomAiEndpoint(viewModel, endpointId)
            }, onDeleteCustomEndpoint = { endpointId ->
                onDeleteCustomAiEndpoint(viewModel, endpointId)
            }, onUpdateCustomEndpoint = { endpoint ->
                onSaveCustomAiEndpoint(viewModel, endpoint, false)
            }, onTestCustomEndpoint = { endpoint ->
                onTestCustomAiEndpoint(viewModel, endpoint)
            }, freeAiUnlockExpiryMs = freeAiUnlockExpiryMs, onUnlockFreeAiModels = { switchToFree ->
                onGrantFreeAi24HourUnlock(viewModel, switchToFree)
            }, ollamaApiUrl = ollamaUrl, onOllamaApiUrlChange = { url ->
                coroutineScope.launch { saveOllamaUrl(viewModel, url) }
            }, ollamaModel = ollamaModel, onOllamaModelChange = { model ->
                coroutineScope.launch { saveOllamaModel(viewModel, model) }
            }, onTestConnection = { provider, key, model, customUrl ->
                onTestAiConnection(viewModel, provider, key, customUrl, model)
            }, aiTestResult = aiTestResult, isTestingConnection = isTestingConnection, liveModelsByProvider = liveModelsByProvider, isFetchingModels = isFetchingModels, modelFetchStatus = modelFetchStatus, onFetchModels = { provider ->
                onRefreshModelsForProvider(viewModel, provider)
            }, onUseFetchedModel = { provider, modelId ->
                onSwitchAiProviderAndModel(viewModel, provider, modelId)
            }, githubUsername = githubUsername, githubToken = githubToken, onGitHubLoginChange = { username, token ->
                coroutineScope.launch { saveGitHubCredentials(viewModel, username, token, context) }
            }, onSignInGitHub = { token ->
                onSignInGitHub(viewModel, context, token)
            }, onSignOutGitHub = {
                onSignOutGitHub(viewModel, context)
            }, gitHubUserDetails = gitHubUser, gitSigningConfig = gitSigningConfig, onGitSigningConfigChange = { enabled, name, email, keyId ->
                onUpdateGitSigning(viewModel, context, enabled, name, email, keyId)
            }, updateRepo = updateRepo, onUpdateRepoChange = { repo ->
                coroutineScope.launch { saveUpdateRepo(viewModel, repo) }
            }, githubLandingWebUrl = updateLandingUrl, onLandingUrlChange = { url ->
                coroutineScope.launch { saveLandingUrl(viewModel, url, context) }
            }, availableRelease = availableRelease, lastUpdateCheckTimestamp = lastUpdateCheck, isCheckingUpdate = isCheckingUpdate, updateCheckStatusText = updateCheckStatus, onCheckForUpdateNow = {
                onCheckForUpdates(viewModel)
            }, autoCheckUpdates = autoCheckUpdates, onAutoCheckUpdatesChange = { enabled ->
                coroutineScope.launch { viewModel.preferencesManager.setAutoCheckUpdates(enabled) }
            }, onDownloadAndInstallUpdate = {
                availableRelease?.let { onPrepareUpdateDownload(viewModel, context, it.apkDownloadUrl ?: it.htmlUrl) }
            }, onExportSettings = {
                onExportWorkspaceBackup(viewModel, context)
            }, onExportSettingsToUri = { uri ->
                onExportWorkspaceBackupToUri(viewModel, context, uri)
            }, onImportSettings = { stream ->
                onRestoreWorkspaceBackup(viewModel, context, stream)
            }, snippets = snippets, onSnippetSave = { prefix, description, body, language ->
                onAddSnippet(viewModel, prefix, description, body, language)
            }, onSnippetRemove = { snippetId ->
                onDeleteSnippet(viewModel, snippetId)
            }, bottomNavReservedPadding = bottomNavReservedPadding)
        }
    }
}

// Callback handlers for OpenCodexApp that show toast messages and forward
// user actions to the view model.

internal fun onPatchApplied(context: android.content.Context, onResult: (PatchApplyResult) -> Unit, patchResult: PatchApplyResult) {
                                        // The toast is queued first, and only then does onResult
                                        // receive the same result.
                                        Toast.makeText(context, patchResult.message, Toast.LENGTH_SHORT).show()
                                        onResult(patchResult)
                                    }

/**
 * The cast throws ClassCastException unless screen is Screen.Editor, which holds because only the
 * Editor branch wires this helper. File blocks are resolved against the project's rootPath,
 * together with the contents of the open tabs.
 */
private fun resolveAiFileChanges(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, fileBlocks: List<Pair<String, String>>, openTabsMap: Map<String, String>) = viewModel.resolveAiFileChangesForPush((screen as dev.sydenix.opencodex.ui.Screen.Editor).project.rootPath, fileBlocks, openTabsMap)

/**
 * The toast appears when the view model invokes onResult, which can be after this function has
 * returned.
 */
private fun pushFileAndToast(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, context: android.content.Context, owner: String, repo: String, filePath: String, content: String, msg: String, branch: String) = viewModel.pushFileToGitHub(owner, repo, filePath, content, msg, branch, onResult = { res ->
                                    showFilePushResult(context, res)
                                })

/**
 * Example: a 40-character commit SHA is cut to its first 7 characters in the success toast.
 */
private fun showFilePushResult(context: android.content.Context, res: Result<dev.sydenix.opencodex.data.github.GitHubCommitResult>) = if (res.isSuccess) {
                                        // getOrThrow() cannot throw here because isSuccess was
                                        // checked.
                                        val commit = res.getOrThrow()
                                        Toast.makeText(context, "Pushed to GitHub: ${commit.commitSha.take(7)}", Toast.LENGTH_LONG).show()
                                    } else {
                                        // When the failure carries no message, the template prints
                                        // the text null.
                                        Toast.makeText(context, "Push failed: ${res.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                                    }

/**
 * createNew maps to createBranchIfNotExists with "main" as baseBranch, and token is passed as
 * null. projectId is read from activeProjectId when the push starts, not when onResult arrives.
 */
private fun pushFilesAndToast(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, context: android.content.Context, owner: String, repo: String, files: List<Pair<String, String>>, msg: String, branch: String, createNew: Boolean) = viewModel.pushMultipleFilesToGitHub(
                                    owner = owner,
                                    repo = repo,
                                    files = files,
                                    commitMessage = msg,
                                    branch = branch,
                                    createBranchIfNotExists = createNew,
                                    baseBranch = "main",
                                    token = null,
                                    projectId = viewModel.activeProjectId.value,
                                    onResult = { res ->
                                        showFilesPushResult(context, branch, res)
                                    }
                                )

/**
 * Same pattern as showFilePushResult, for a list of commit results.
 */
private fun showFilesPushResult(context: android.content.Context, branch: String, res: Result<List<dev.sydenix.opencodex.data.github.GitHubCommitResult>>) = if (res.isSuccess) {
                                            val commits = res.getOrThrow()
                                            // The count is the number of commit results returned,
                                            // and the SHA is the first result's, cut to 7
                                            // characters. With an empty list the count is 0 and
                                            // the SHA part prints null.
                                            Toast.makeText(context, "Pushed ${commits.size} files to $branch (${commits.firstOrNull()?.commitSha?.take(7)})", Toast.LENGTH_LONG).show()
                                        } else {
                                            Toast.makeText(context, "Push failed: ${res.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                                        }

/**
 * Editor chat helpers. The Output screen has its own cancel and clear helpers further down, so
 * each chat is stopped and cleared separately.
 */
private fun onCancelAiGeneration(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.cancelAiGeneration()

private fun onClearAiChat(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.clearAiChat()

/**
 * The project is selected before navigating, so Output opens on it. This Screen.Output also
 * carries the project id, unlike the bottom bar's Output tab, which passes none.
 */
private fun onOpenOutputFromEditor(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen) {
                            viewModel.selectOutputProject((screen as dev.sydenix.opencodex.ui.Screen.Editor).project)
                            viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Output(screen.project.id))
                        }

private fun onOpenSettings(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Settings)

/**
 * onOpenHome, onReturnHome, onOpenHomeFromPreview and navigateHome all make the same
 * navigateTo(Screen.Home) call and differ only in where they are wired.
 */
private fun onOpenHome(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Home)

/**
 * tpl becomes the new file's content, and the Editor branch always passes an empty string.
 * Creation uses the project's rootDir File, while deletion below uses its rootPath String.
 */
private fun onCreateFileInRoom(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, context: android.content.Context, parent: java.io.File, name: String, tpl: String) {
                            screen as dev.sydenix.opencodex.ui.Screen.Editor
                            viewModel.createFileInRoom(
                                projectId = screen.project.id,
                                projectRoot = screen.project.rootDir,
                                parentDir = parent,
                                fileName = name,
                                templateContent = tpl,
                                onResult = { res -> onCreateFileResult(context, res) }
                            )
                        }

private fun onCreateFileResult(context: android.content.Context, res: Result<dev.sydenix.opencodex.data.local.db.ProjectFileEntity>) = if (res.isSuccess) {
                                    // The created entity's name appears in the toast.
                                    val entity = res.getOrThrow()
                                    Toast.makeText(context, "Created ${entity.name} in Room SQLite & disk", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "Failed: ${res.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                                }

/**
 * Same shape as onCreateFileInRoom but without template content; onCreateDirectoryResult reports
 * the outcome.
 */
private fun onCreateDirectoryInRoom(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, context: android.content.Context, parent: java.io.File, dirName: String) {
                            screen as dev.sydenix.opencodex.ui.Screen.Editor
                            viewModel.createDirectoryInRoom(
                                projectId = screen.project.id,
                                projectRoot = screen.project.rootDir,
                                parentDir = parent,
                                dirName = dirName,
                                onResult = { res -> onCreateDirectoryResult(context, res) }
                            )
                        }

/**
 * Success and failure both use a short toast, the failure one showing the exception message.
 */
private fun onCreateDirectoryResult(context: android.content.Context, res: Result<dev.sydenix.opencodex.data.local.db.ProjectFileEntity>) = if (res.isSuccess) {
                                    // As with files, the toast shows the created folder's name.
                                    val entity = res.getOrThrow()
                                    Toast.makeText(context, "Created folder ${entity.name}", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "Failed: ${res.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                                }

/**
 * Only the entity and the project's root path are sent. onDeleteFileResult reports the outcome
 * without reading the success value, which is why it accepts Result<Any>.
 */
private fun onDeleteFileInRoom(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, context: android.content.Context, entity: dev.sydenix.opencodex.data.local.db.ProjectFileEntity) {
                            screen as dev.sydenix.opencodex.ui.Screen.Editor
                            viewModel.deleteFileInRoom(
                                entity = entity,
                                projectRootPath = screen.project.rootPath,
                                onResult = { res -> onDeleteFileResult(context, res) }
                            )
                        }

private fun onDeleteFileResult(context: android.content.Context, res: Result<Any>) = if (res.isSuccess) {
                                    Toast.makeText(context, "Deleted from Room & disk", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, "Failed to delete: ${res.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                                }

/**
 * syncDiskFilesToRoom takes no result callback here, and the toast is shown right after the call
 * returns.
 */
private fun onSyncDiskFilesToRoom(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, screen: dev.sydenix.opencodex.ui.Screen, context: android.content.Context) {
                            screen as dev.sydenix.opencodex.ui.Screen.Editor
                            viewModel.syncDiskFilesToRoom(
                                projectId = screen.project.id,
                                rootDir = screen.project.rootDir
                            )
                            Toast.makeText(context, "Synchronized Room SQLite with disk", Toast.LENGTH_SHORT).show()
                        }

/**
 * Wired to onGrantFreeAiUnlock in both the Editor and Output branches, always with false. Settings
 * instead uses onGrantFreeAi24HourUnlock with the user's switchToFree choice.
 */
private fun onDisableFreeAi24HourUnlock(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.grantFreeAi24HourUnlock(false)

private fun onSwitchToFreeAi(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.switchToFreeAiProvider()

/**
 * Used by the BackHandlers of the Output and Settings branches.
 */
private fun onReturnHome(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Home)

private fun onDisableFreeAi24HourUnlockAgain(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.grantFreeAi24HourUnlock(false)

private fun onSwitchToFreeAiAgain(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.switchToFreeAiProvider()

/**
 * customPrompt may be null and is forwarded unchanged.
 */
private fun onDebugOutputWithAi(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, customPrompt: String?) = viewModel.debugOutputWithAi(customPrompt)

private fun onCancelOutputAiGeneration(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.cancelOutputAiGeneration()

private fun onClearOutputAiChat(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.clearOutputAiChat()

/**
 * The PatchApplyResult is reduced to its success flag and message before onDone sees it.
 */
private fun onApplyOutputSingleFileFix(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, filePath: String, code: String, onDone: (Boolean, String?) -> Unit) = viewModel.applyOutputSingleFileFix(filePath, code, onApplied = { patchRes ->
                            onApplyOutputSingleFileFixDone(onDone, patchRes)
                        })

private fun onApplyOutputSingleFileFixDone(onDone: (Boolean, String?) -> Unit, patchRes: dev.sydenix.opencodex.data.ai.PatchApplyResult) = onDone(patchRes.success, patchRes.message)

/**
 * onDone goes to the view model as is; this layer does not touch the two counts and the text it
 * reports.
 */
private fun onApplyAllOutputAiFixes(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, fileBlocks: List<Pair<String, String>>, rerunAfterApply: Boolean, onDone: (Int, Int, String) -> Unit) = viewModel.applyAllOutputAiFixes(fileBlocks, rerunAfterApply, onDone)

private fun onInstallRecommendedPackagesAndRerun(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.installRecommendedPackagesAndRerun()

private fun onDismissRecommendationPopup(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, clear: Boolean) = viewModel.dismissRecommendationPopup(clear)

private fun onReopenRecommendationPopup(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.reopenRecommendationPopup()

/**
 * Changes only the selection; the screen stays on Output.
 */
private fun onSelectOutputProject(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, proj: Project) = viewModel.selectOutputProject(proj)

private fun onOpenEditor(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, proj: Project) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Editor(proj))

/**
 * Both arguments are always null from these callbacks. The run action in Kotlin APK mode and the
 * compile action both end here.
 */
private fun onCompileKotlinProjectToApk(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.compileKotlinProjectToApk(null, null)

private fun onScaffoldAndroidApk(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.scaffoldAndroidApkForProject()

/**
 * token may be null and is forwarded as given, along with ownerRepo and branch from OutputScreen.
 */
private fun onLinkRepoAndBuildKotlinApk(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, ownerRepo: String, token: String?, branch: String) = viewModel.linkRepoAndBuildKotlinApk(ownerRepo, token, branch)

/**
 * Used by onSendTerminalCommand and by onRunProject for the first quick command.
 */
private fun onRunTerminalCommand(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, cmd: String) = viewModel.runTerminalCommand(cmd)

private fun onStopOutputExecution(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.stopOutputExecution()

private fun onClearOutputLogs(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.clearOutputLogs()

/**
 * Only onInstallBuilt uses this, to log a failed install launch.
 */
private fun onAppendOutputLog(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel, tag: String, msg: String, lvl: LogLevel) = viewModel.appendOutputLog(tag, msg, lvl)

private fun onCloseWebPreview(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.closeWebPreview()

private fun onOpenHomeFromPreview(viewModel: dev.sydenix.opencodex.ui.OpenCodexViewModel) = viewModel.navigateTo(dev.sydenix.opencodex.ui.Screen.Home)

/**
 * Arguments reach addSnippet as prefix, body, description, language, so body comes before
 * description, unlike this function's own parameter order.
 */
private fun onAddSnippet(
    viewModel: OpenCodexViewModel,
    prefix: String,
    description: String,
    body: String,
    language: String,
) {
    // The language arrives as one unparsed string and is forwarded unchanged.
    viewModel.addSnippet(prefix, body, description, language)
}

private fun onDeleteSnippet(vm: OpenCodexViewModel, id: String) {
    vm.deleteSnippet(id)
}

/**
 * Used by the Projects tab of the bottom bar.
 */
private fun navigateHome(vm: OpenCodexViewModel) {
    vm.navigateTo(Screen.Home)
}

// Remembers the measured height of the bottom navigation bar in pixels.
internal fun onBottomNavSizeChanged(
    measuredBottomNavHeightPx: MutableIntState,
    size: IntSize,
) {
    // The height is stored in pixels as an Int. Writing intValue notifies every reader of this
    // state, so composables that read it recompose with the new height.
    measuredBottomNavHeightPx.intValue = size.height
}

// Bottom navigation items; the item of the current screen is shown as selected.
@Composable
internal fun RowScope.NavigationBarContent(
    viewModel: OpenCodexViewModel,
    currentScreen: State<Screen>,
) {
    // currentScreen is read once here, so a screen change recomposes the bar. Only Home, Output
    // and Settings have tabs; while the Editor is shown all three flags are false and no tab is
    // selected.
    val screen = currentScreen.value
    val isHome = screen is Screen.Home
    val isOutput = screen is Screen.Output
    val isSettings = screen is Screen.Settings
    // Projects tab: filled folder icon and bold label when selected, outlined icon and medium
    // weight otherwise, with the cyan accent.
    NavigationBarItem(
        selected = isHome,
        onClick = { navigateHome(viewModel) },
        modifier = Modifier.testTag("nav_home_tab"),
        icon = {
            Icon(
                if (isHome) Icons.Filled.Folder else Icons.Outlined.FolderOpen,
                contentDescription = "Projects"
            )
        },
        label = {
            Text(
                "Projects",
                fontWeight = if (isHome) FontWeight.Bold else FontWeight.Medium,
                fontSize = 11.sp
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = AccentCyan,
            selectedTextColor = AccentCyan,
            indicatorColor = AccentCyan.copy(alpha = 0.16f)
        )
    )
    // The Output tab opens Screen.Output() without a project id, as Home's onOpenOutputProfile
    // does, and uses the green accent instead of cyan.
    NavigationBarItem(
        selected = isOutput,
        onClick = { viewModel.navigateTo(Screen.Output()) },
        icon = {
            Icon(
                if (isOutput) Icons.Filled.Terminal else Icons.Outlined.Terminal,
                contentDescription = "Output"
            )
        },
        label = {
            Text(
                "Output",
                fontWeight = if (isOutput) FontWeight.Bold else FontWeight.Medium,
                fontSize = 11.sp
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = AccentGreen,
            selectedTextColor = AccentGreen,
            indicatorColor = AccentGreen.copy(alpha = 0.16f)
        ),
        modifier = Modifier.testTag("nav_output_tab")
    )
    // Settings tab, styled like Projects with the cyan accent. Tapping it while Settings is
    // already shown calls navigateTo(Screen.Settings) again.
    NavigationBarItem(
        selected = isSettings,
        onClick = { viewModel.navigateTo(Screen.Settings) },
        modifier = Modifier.testTag("nav_settings_tab"),
        icon = {
            Icon(
                if (isSettings) Icons.Filled.Settings else Icons.Outlined.Settings,
                contentDescription = "Settings"
            )
        },
        label = {
            Text(
                "Settings",
                fontWeight = if (isSettings) FontWeight.Bold else FontWeight.Medium,
                fontSize = 11.sp
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = AccentCyan,
            selectedTextColor = AccentCyan,
            indicatorColor = AccentCyan.copy(alpha = 0.16f)
        )
    )
}
