package dev.sydenix.opencodex.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.Dp
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.OutputRecommendation
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.core.updater.GitHubRelease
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

// Content of the screen AnimatedContent: builds the current screen (Home, Editor, Output,
// Settings) and wires its callbacks to the view model.
@Composable
private fun AnimatedContentScope.OpenCodexAppScreenContent(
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
    cloneStatusMessageState: State<String>,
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
    modelFetchStatusState: State<String>,
    githubUsernameState: State<String>,
    gitHubUserState: State<GitHubUser?>,
    gitSigningConfigState: State<GitSigningConfig?>,
    updateRepoState: State<String>,
    updateLandingUrlState: State<String>,
    lastUpdateCheckState: State<String>,
    isCheckingUpdateState: State<Boolean>,
    updateCheckStatusState: State<String>,
    snippetsState: State<List<CodeSnippet>>,
    screen: Screen,
) {
    // Each branch reads only the State objects it needs, through `by` delegates inside the branch.
    // Compose tracks a State read in the scope where the read happens. A change to, say, output
    // logs therefore recomposes this content only while the Output branch is showing, and never
    // the caller that holds the states.
    when (screen) {
        is Screen.Home -> {
            // Reading through a delegate, not a copied value, means the lambdas below see the
            // state as the delegate returns it at the time they read it.
            val projects by projectsState
            val availableRelease by availableReleaseState
            val isCloningRepo by isCloningRepoState
            val cloneStatusMessage by cloneStatusMessageState
            val postUpdateNotice by postUpdateNoticeState
            // The Home theme callback takes no argument, so the new value is the negation of this
            // reading. The Settings branch passes an explicit boolean instead.
            val darkTheme by darkThemeState
            val freeAiUnlockExpiryMs by freeAiUnlockExpiryMsState
            // Dismissing the post-update notice writes a null version name. onOpenOutputProfile
            // selects the first project, or passes null to selectOutputProject when the project
            // list is empty. The theme write runs in coroutineScope.launch, so it happens after
            // the click handler returns.
            HomeScreen(projects = projects, availableRelease = availableRelease, isCloningRepo = isCloningRepo, cloneStatusMessage = cloneStatusMessage, postUpdateNotice = postUpdateNotice, onDismissPostUpdateNotice = { viewModel.settingsRepository.setPostUpdateVersionName(null) }, onDownloadAndInstallUpdate = { viewModel.downloadAndInstallUpdate(context) }, onProjectClick = { project ->
                viewModel.openProject(project)
            }, onCreateProject = { name, folderName ->
                viewModel.createNewProject(name, folderName)
            }, onOpenExisting = { uri ->
                viewModel.openExistingProject(context, uri)
            }, onUploadProject = { selections ->
                viewModel.uploadProjectFromSelections(context, selections)
            }, onCloneGitHubRepo = { cloneUrl, folderName, tokenOverride, branchOverride ->
                viewModel.cloneGitHubRepository(context, cloneUrl, folderName, tokenOverride, branchOverride)
            }, onDeleteProject = { projectId -> viewModel.deleteProject(projectId) }, onDismissUpdate = { viewModel.dismissUpdateAvailable() }, onImportSnippet = { rawJson ->
                viewModel.importCodeSnippetAsProject(context, rawJson)
            }, onExportProjects = { viewModel.exportProjectsBackup(context) }, onRestoreBackup = { uri ->
                viewModel.restoreProjectsBackup(context, uri)
            }, onImportZip = { stream ->
                viewModel.importProjectZip(context, stream)
            }, onOpenAiModel = { viewModel.openAiStudio() }, onOpenOutputProfile = { viewModel.selectOutputProject(projects.firstOrNull()) }, isDarkTheme = darkTheme, onThemeChange = {
                coroutineScope.launch { viewModel.settingsRepository.setDarkTheme(!darkTheme) }
            }, freeAiUnlockExpiryMs = freeAiUnlockExpiryMs,
                onViewPrivacy = { viewModel.requestViewPrivacy() },
                onAcceptPrivacy = { viewModel.acceptPrivacyPolicyForVisitor() },
                bottomNavReservedPadding = bottomNavReservedPadding)
        }
        is Screen.Editor -> {
            // The callbacks below pass screen.project, the project this Editor screen was built
            // for, to every file, git, patch and AI operation.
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
            // the onNavigateBack callback given to EditorScreen. roomFiles comes from a direct
            // call to getRoomFilesForProject, which runs again on every recomposition of this
            // branch. Here onFontSizeChange calls setFontSizeSp directly, while the Settings
            // branch wraps the same setter in coroutineScope.launch.
            EditorScreen(project = project, activeFiles = activeFiles, fontSizeSp = fontSizeSp, wordWrap = wordWrap, autoIndent = autoIndent, aiMessages = aiMessages, isAiGenerating = isAiGenerating, activeAiModelLabel = activeAiDisplayLabel, aiSwitcherState = aiSwitcherState, onContentChange = { fileId, text ->
                viewModel.updateContent(fileId, text)
            }, onLoadFileContent = { path ->
                viewModel.readFileContent(path)
            }, onCreateFile = { parentPath, name ->
                viewModel.createFile(screen.project, parentPath, name)
            }, onCreateFolder = { parentPath, name ->
                viewModel.createFolder(screen.project, parentPath, name)
            }, onRenameFile = { path, newName ->
                viewModel.renameFile(screen.project, path, newName)
            }, onDeleteFile = { path ->
                viewModel.deleteFile(screen.project, path)
            }, onDeleteFiles = { paths ->
                viewModel.deleteFiles(screen.project, paths)
            }, onFontSizeChange = { size ->
                viewModel.settingsRepository.setFontSizeSp(size)
            }, activeProjectRepoMeta = activeProjectRepoMeta, onPushToGitHub = { commitMessage, branch ->
                viewModel.pushToGitHub(screen.project, commitMessage, branch)
            }, onAskAi = { prompt, attachments, onChunk ->
                viewModel.askAi(context, screen.project, prompt, attachments, onChunk)
            }, pendingFilesToOpen = pendingFilesToOpen, onClearPendingFilesToOpen = {
                viewModel.clearPendingFilesToOpen()
            }, onApplyTerminalPatch = { patchContent, filePath, customPath, alternateFilePath, contentPart, ignoreWarnings ->
                viewModel.applyTerminalPatch(screen.project, patchContent, filePath, customPath, alternateFilePath, contentPart, ignoreWarnings)
            }, onCompilePatch = { patchContent, alternatePath, conflictType, onResult ->
                viewModel.compileUnifiedPatch(context, screen.project, patchContent, alternatePath, conflictType, onResult)
            }, onResolveConflicts = { hunks, resolutions ->
                viewModel.applyResolvedConflicts(screen.project, hunks, resolutions)
            }, onApplyAction = { filePath, originalContent, modifiedContent, startLine, endLine, unifiedDiff ->
                viewModel.applyEditorLineAction(context, filePath, originalContent, modifiedContent, startLine, endLine, unifiedDiff)
            }, onCommitAndPush = { owner, repo, changedPaths, branch, message, force ->
                viewModel.commitAndPush(context, owner, repo, changedPaths, branch, message, force)
            }, onRunProject = {
                viewModel.runOutputProject()
            }, onRunTerminal = {
                viewModel.openTerminalPage()
            }, onGoOutput = {
                viewModel.selectOutputProject(screen.project)
            }, onSaveSnippet = {
                viewModel.saveSnippetFromEditor()
            }, onOpenAiStudio = {
                viewModel.openAiStudio()
            }, roomFiles = viewModel.getRoomFilesForProject(screen.project.id), onWriteFileToDisk = { file, content, rootPath ->
                viewModel.writeContentToDisk(context, screen.project, file, content, rootPath)
            }, onRenameDiskFile = { file, newName ->
                viewModel.renameDiskFile(context, screen.project, file, newName)
            }, onOpenRoomFile = { entity ->
                viewModel.openRoomFile(context, screen.project, entity)
            }, onSyncFilesToDisk = {
                viewModel.syncRoomFilesToDisk(context, screen.project)
            }, isFreeAiModelsSelected = isFreeAiProvider, freeAiUnlockExpiryMs = freeAiUnlockExpiryMs, onClearAiChat = { viewModel.clearAiChat() }, onNavigateBack = { viewModel.navigateBack() })
        }
        is Screen.Output -> {
            // While this branch is composed, system back calls navigateBack instead of leaving the
            // activity. A BackHandler registered later, for example one inside OutputScreen, takes
            // precedence over this one while it is enabled.
            BackHandler { viewModel.navigateBack() }
            // The full project list is passed so the Output screen can switch projects.
            // selectedOutputProjectId may be null, and onSelectProject feeds the choice back
            // through selectOutputProject.
            val projects by projectsState
            val selectedOutputProjectId by selectedOutputProjectIdState
            val profile by outputProfileState
            val deviceToolchain by deviceToolchainState
            val outputLogs by outputLogsState
            val outputWorkingDir by outputWorkingDirState
            val isOutputRunning by isOutputRunningState
            val builtApkFile by builtApkFileState
            val outputCommandHistory by outputCommandHistoryState
            val webPreviewFile by webPreviewFileState
            val outputProjectRepoMeta by outputProjectRepoMetaState
            // This is the same token state the Settings branch shows and edits, so a change made
            // in Settings is what the Output screen sees here.
            val githubToken by githubTokenState
            val outputAiMessages by outputAiMessagesState
            val isOutputAiGenerating by isOutputAiGeneratingState
            // The free-AI unlock expiry is read separately in every branch that shows AI features,
            // so each screen subscribes to it on its own.
            val freeAiUnlockExpiryMs by freeAiUnlockExpiryMsState
            val activeRecommendation by activeRecommendationState
            val showRecommendationPopup by showRecommendationPopupState
            val isInstallingRecommendation by isInstallingRecommendationState
            // The AI label, the switcher state and the free-model flag come from the caller as
            // plain values and are shared with the Editor branch. This screen keeps its own AI
            // chat, using outputAiMessages, askOutputAi and clearOutputAiChat, apart from the
            // editor chat. The accept callback forwards the user's "don't ask again" choice to
            // acceptRecommendationInstall.
            OutputScreen(projects = projects, selectedProjectId = selectedOutputProjectId, profile = profile, deviceToolchain = deviceToolchain, logs = outputLogs, workingDir = outputWorkingDir, isRunning = isOutputRunning, builtApkFile = builtApkFile, commandHistory = outputCommandHistory, webPreviewFile = webPreviewFile, activeProjectRepoMeta = outputProjectRepoMeta, githubToken = githubToken, bottomNavReservedPadding = bottomNavReservedPadding, activeAiModelDisplayName = activeAiDisplayLabel, aiSwitcherState = aiSwitcherState, aiMessages = outputAiMessages, isAiGenerating = isOutputAiGenerating, isFreeAiModelsSelected = isFreeAiProvider, freeAiUnlockExpiryMs = freeAiUnlockExpiryMs, onRunProject = { viewModel.runOutputProject() }, onStopBuiltLive = { viewModel.stopBuiltProcessLive() }, onSendTerminalCommand = { viewModel.sendTerminalCommand(it) }, onConfirmClearHistory = { viewModel.confirmClearOutputCommandHistoryAndLogs() }, onInstallBuilt = { viewModel.installBuiltApk() }, onPushRemote = { commitMessage, branch, onProgress ->
                viewModel.promptPushRemoteChanges(commitMessage, branch, onProgress)
            }, onAskAi = { messages, includeLogs, onPatch ->
                viewModel.askOutputAi(messages, includeLogs, onPatch)
            }, activeRecommendation = activeRecommendation, showRecommendationPopup = showRecommendationPopup, isInstallingRecommendation = isInstallingRecommendation, onDismissRecommendationPopup = { viewModel.dismissRecommendationPopup() }, onAcceptRecommendation = { dontAskAgain -> viewModel.acceptRecommendationInstall(dontAskAgain) }, onDeclineRecommendation = { viewModel.declineRecommendation() }, onSelectProject = { viewModel.selectOutputProject(it) }, onOpenProjectInEditor = { viewModel.openProject(it) }, onClearChat = { viewModel.clearOutputAiChat() }, onSearchToolchains = { viewModel.searchToolchains() }, onPullRemote = { branchOrHeadRef, owner, rName ->
                viewModel.pullRemoteChanges(branchOrHeadRef, owner, rName)
            }, onSetCommand = { viewModel.setOutputStartupCommand(it) }, onUploadApk = {
                viewModel.promptUploadApk()
            }, onDismissSnackbar = {
                viewModel.clearSnackbar()
            }, onAppendLog = { source, message, level ->
                viewModel.appendOutputLog(source, message, level)
            }, onOpenAiStudio = { viewModel.openAiStudio() })
        }
        is Screen.Settings -> {
            // This works the same as the Output branch: system back returns through navigateBack
            // while Settings is composed.
            BackHandler { viewModel.navigateBack() }
            val darkTheme by darkThemeState
            val fontSizeSp by fontSizeSpState
            val wordWrap by wordWrapState
            val autoIndent by autoIndentState
            // The provider and model are held as Strings here, while fetched live models are keyed
            // by AiProvider. Each provider has a single active key plus a separate list of stored
            // keys.
            val aiProvider by aiProviderState
            val aiModel by aiModelState
            val openRouterApiKey by openRouterApiKeyState
            val geminiApiKey by geminiApiKeyState
            val openAiApiKey by openAiApiKeyState
            val anthropicApiKey by anthropicApiKeyState
            val openRouterApiKeys by openRouterApiKeysState
            val geminiApiKeys by geminiApiKeysState
            val openAiApiKeys by openAiApiKeysState
            val anthropicApiKeys by anthropicApiKeysState
            val customAiUrl by customAiUrlState
            val customAiKey by customAiKeyState
            val customAiModel by customAiModelState
            val customAiEndpoints by customAiEndpointsState
            val activeCustomAiId by activeCustomAiIdState
            val freeAiUnlockExpiryMs by freeAiUnlockExpiryMsState
            val ollamaUrl by ollamaUrlState
            val ollamaModel by ollamaModelState
            // aiTestResult is nullable and wraps a Result, so "no result", success and failure are
            // three distinct values passed unchanged to SettingsScreen.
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
            val availableRelease by availableReleaseState
            val lastUpdateCheck by lastUpdateCheckState
            val isCheckingUpdate by isCheckingUpdateState
            val updateCheckStatus by updateCheckStatusState
            val snippets by snippetsState
            // Most single-value settings are written inside coroutineScope.launch. Key-list edits,
            // custom-endpoint edits and the active endpoint id call the repository directly from
            // the callback. onUpdateCustomEndpoint reuses saveCustomAiEndpoint with setActive =
            // false, so editing an endpoint does not ask for it to become the active one. Only
            // onAddCustomEndpoint passes the caller's choice. onUseFetchedModel saves the provider
            // and model through the view model, not through the aiProvider and aiModel setters
            // used above. The GitHub credentials and the landing URL also go through view-model
            // methods that take the Context.
            SettingsScreen(isDarkTheme = darkTheme, onThemeChange = { dark ->
                coroutineScope.launch { viewModel.settingsRepository.setDarkTheme(dark) }
            }, editorFontSizeSp = fontSizeSp, onFontSizeChange = { size ->
                coroutineScope.launch { viewModel.settingsRepository.setFontSizeSp(size) }
            }, editorWordWrap = wordWrap, onWordWrapChange = { wrap ->
                coroutineScope.launch { viewModel.settingsRepository.setWordWrap(wrap) }
            }, editorAutoIndent = autoIndent, onAutoIndentChange = { indent ->
                coroutineScope.launch { viewModel.settingsRepository.setAutoIndent(indent) }
            }, aiProvider = aiProvider, onAiProviderChange = { provider ->
                coroutineScope.launch { viewModel.settingsRepository.setAiProvider(provider) }
            }, aiModel = aiModel, onAiModelChange = { model ->
                coroutineScope.launch { viewModel.settingsRepository.setAiModel(model) }
            }, openRouterApiKey = openRouterApiKey, onOpenRouterApiKeyChange = { key ->
                coroutineScope.launch { viewModel.settingsRepository.setOpenRouterApiKey(key) }
            }, geminiApiKey = geminiApiKey, onGeminiApiKeyChange = { key ->
                coroutineScope.launch { viewModel.settingsRepository.setGeminiApiKey(key) }
            }, openAiApiKey = openAiApiKey, onOpenAiApiKeyChange = { key ->
                coroutineScope.launch { viewModel.settingsRepository.setOpenAiApiKey(key) }
            }, anthropicApiKey = anthropicApiKey, onAnthropicApiKeyChange = { key ->
                coroutineScope.launch { viewModel.settingsRepository.setAnthropicApiKey(key) }
            }, openRouterApiKeys = openRouterApiKeys, geminiApiKeys = geminiApiKeys, openAiApiKeys = openAiApiKeys, anthropicApiKeys = anthropicApiKeys, onAddKey = { provider, key ->
                viewModel.settingsRepository.addApiKey(provider, key)
            }, onRemoveKey = { provider, key ->
                viewModel.settingsRepository.removeApiKey(provider, key)
            }, customAiBaseUrl = customAiUrl, customAiApiKey = customAiKey, customAiModelId = customAiModel, onCustomAiSettingsChange = { url, key, model ->
                coroutineScope.launch { viewModel.settingsRepository.setCustomAiSettings(url, key, model) }
            }, customAiEndpoints = customAiEndpoints, activeCustomAiId = activeCustomAiId, onAddCustomEndpoint = { endpoint, setActive ->
                viewModel.settingsRepository.saveCustomAiEndpoint(endpoint, setActive)
            }, onActiveCustomAiIdChange = { endpointId ->
                viewModel.settingsRepository.setActiveCustomAiId(endpointId)
            }, onDeleteCustomEndpoint = { endpointId ->
                viewModel.settingsRepository.deleteCustomAiEndpoint(endpointId)
            }, onUpdateCustomEndpoint = { endpoint ->
                viewModel.settingsRepository.saveCustomAiEndpoint(endpoint, false)
            }, freeAiUnlockExpiryMs = freeAiUnlockExpiryMs, onUnlockFreeAiModels = { unlocked ->
                viewModel.setFreeAiUnlocked(unlocked)
            }, ollamaApiUrl = ollamaUrl, onOllamaApiUrlChange = { url ->
                coroutineScope.launch { viewModel.settingsRepository.setOllamaApiUrl(url) }
            }, ollamaModel = ollamaModel, onOllamaModelChange = { model ->
                coroutineScope.launch { viewModel.settingsRepository.setOllamaModel(model) }
            }, onTestConnection = { provider, key, model, customUrl ->
                viewModel.testAiConnection(provider, key, model, customUrl)
            }, aiTestResult = aiTestResult, isTestingConnection = isTestingConnection, liveModelsByProvider = liveModelsByProvider, isFetchingModels = isFetchingModels, modelFetchStatus = modelFetchStatus, onFetchModels = { provider ->
                viewModel.fetchLiveModelsForProvider(provider)
            }, onUseFetchedModel = { provider, modelId ->
                viewModel.saveGlobalAiConfiguration(provider, modelId)
            }, githubUsername = githubUsername, githubToken = githubToken, onGitHubLoginChange = { username, token ->
                coroutineScope.launch { viewModel.saveGitHubCredentials(context, username, token) }
            }, gitHubUserDetails = gitHubUser, gitSigningConfig = gitSigningConfig, onImportSigningKey = { armoredKey ->
                viewModel.importSigningKey(context, armoredKey)
            }, onClearSigningKey = {
                viewModel.clearSigningKey(context)
            }, onGitSigningConfigChange = { enabled, name, email, keyId ->
                viewModel.updateGitSigningConfig(context, enabled, name, email, keyId)
            }, updateRepo = updateRepo, onUpdateRepoChange = { repo ->
                coroutineScope.launch { viewModel.settingsRepository.setUpdateRepo(repo) }
            }, githubLandingWebUrl = updateLandingUrl, onLandingUrlChange = { url ->
                coroutineScope.launch { viewModel.saveUpdateLandingUrl(context, url) }
            }, availableRelease = availableRelease, lastUpdateCheckTimestamp = lastUpdateCheck, isCheckingUpdate = isCheckingUpdate, updateCheckStatusText = updateCheckStatus, onCheckForUpdateNow = {
                viewModel.manualCheckForUpdate()
            }, onSelectReleaseAssetForInstall = { assetName ->
                viewModel.selectReleaseAssetAndPrepareInstall(context, assetName)
            }, onDownloadAndInstallUpdate = {
                viewModel.downloadAndInstallUpdate(context)
            }, onUploadApkFileToRelease = { uri ->
                viewModel.uploadApkFileToRelease(context, uri)
            }, onImportSettings = { stream ->
                viewModel.importSettingsBackup(context, stream)
            }, snippets = snippets, onSnippetSave = { id, category, title, content ->
                viewModel.saveSnippet(id, category, title, content)
            }, onSnippetRemove = { snippetId ->
                viewModel.deleteSnippet(snippetId)
            }, onAccessClouds = {
                viewModel.openCloudSyncPanel()
            }, bottomNavReservedPadding = bottomNavReservedPadding)
        }
    }
}
