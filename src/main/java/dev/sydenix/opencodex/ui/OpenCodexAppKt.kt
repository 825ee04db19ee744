package dev.sydenix.opencodex.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GifBox
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.OpenCodexTheme
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import kotlinx.coroutines.launch

// --------------------------------------------------------------------
// Screen Routing View
// --------------------------------------------------------------------
@Composable
fun OpenCodexApp(viewModel: OpenCodexViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Every value below is read through collectAsState here, so a change in any of them recomposes
    // this function and the screen it shows.
    val currentScreen by viewModel.currentScreen.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val activeProjectFiles by viewModel.activeProjectFiles.collectAsState()
    val darkTheme by viewModel.darkTheme.collectAsState()
    val editorFontSize by viewModel.editorFontSize.collectAsState()
    val wordWrap by viewModel.wordWrap.collectAsState()
    val autoIndent by viewModel.autoIndent.collectAsState()

    val aiProvider by viewModel.aiProvider.collectAsState()
    val aiModel by viewModel.aiModel.collectAsState()
    val openRouterApiKey by viewModel.openRouterApiKey.collectAsState()
    val geminiApiKey by viewModel.geminiApiKey.collectAsState()
    val openAiApiKey by viewModel.openAiApiKey.collectAsState()
    val anthropicApiKey by viewModel.anthropicApiKey.collectAsState()
    val openRouterApiKeys by viewModel.openRouterApiKeys.collectAsState()
    val geminiApiKeys by viewModel.geminiApiKeys.collectAsState()
    val openAiApiKeys by viewModel.openAiApiKeys.collectAsState()
    val anthropicApiKeys by viewModel.anthropicApiKeys.collectAsState()
    val customAiEndpoints by viewModel.customAiEndpoints.collectAsState()
    val activeCustomAiId by viewModel.activeCustomAiId.collectAsState()
    val freeAiUnlockExpiryMs by viewModel.freeAiUnlockExpiryMs.collectAsState()
    val customAiUrl by viewModel.customAiUrl.collectAsState()
    val customAiKey by viewModel.customAiKey.collectAsState()
    val customAiModel by viewModel.customAiModel.collectAsState()
    val ollamaUrl by viewModel.ollamaUrl.collectAsState()
    val ollamaModel by viewModel.ollamaModel.collectAsState()
    val postUpdateNotice by viewModel.postUpdateNotice.collectAsState()
    // Only this flow is collected with an explicit initial value, so the first frame sees an empty
    // snippet list until the flow emits.
    val snippets by viewModel.snippets.collectAsState(initial = emptyList())

    val githubUsername by viewModel.githubUsername.collectAsState()
    val githubToken by viewModel.githubToken.collectAsState()
    val gitHubUser by viewModel.gitHubUser.collectAsState()
    val gitSigningConfig by viewModel.gitSigningConfig.collectAsState()
    val availableRelease by viewModel.availableRelease.collectAsState()
    val isCheckingUpdate by viewModel.isCheckingUpdate.collectAsState()
    val updateCheckStatus by viewModel.updateCheckStatus.collectAsState()
    val updateRepo by viewModel.updateRepo.collectAsState()
    val updateLandingUrl by viewModel.updateLandingUrl.collectAsState()
    val lastUpdateCheck by viewModel.lastUpdateCheck.collectAsState()
    val isCloningRepo by viewModel.isCloningRepo.collectAsState()
    val cloneStatusMessage by viewModel.cloneStatusMessage.collectAsState()

    val aiMessages by viewModel.aiMessages.collectAsState()

    val isAiGenerating by viewModel.isAiGenerating.collectAsState()
    val aiTestResult by viewModel.aiTestResult.collectAsState()
    val isTestingConnection by viewModel.isTestingConnection.collectAsState()
    // In-app model fetching: fetched model ids per provider + fetch status (drives the chat switcher).
    val liveModelsByProvider by viewModel.liveModelsByProvider.collectAsState()
    val isFetchingModels by viewModel.isFetchingModels.collectAsState()
    val modelFetchStatus by viewModel.modelFetchStatus.collectAsState()
    val activeProjectRepoMeta by viewModel.activeProjectRepoMeta.collectAsState()
    val pendingFilesToOpen by viewModel.pendingFilesToOpen.collectAsState()
    
    val selectedOutputProjectId by viewModel.selectedOutputProjectId.collectAsState()
    val outputProfile by viewModel.outputProfile.collectAsState()
    val deviceToolchain by viewModel.deviceToolchain.collectAsState()
    val outputLogs by viewModel.outputLogs.collectAsState()
    val outputWorkingDir by viewModel.outputWorkingDir.collectAsState()
    val isOutputRunning by viewModel.isOutputRunning.collectAsState()
    val builtApkFile by viewModel.builtApkFile.collectAsState()
    val outputCommandHistory by viewModel.outputCommandHistory.collectAsState()
    val webPreviewFile by viewModel.webPreviewFile.collectAsState()
    val outputProjectRepoMeta by viewModel.outputProjectRepoMeta.collectAsState()
    val outputAiMessages by viewModel.outputAiMessages.collectAsState()
    val isOutputAiGenerating by viewModel.isOutputAiGenerating.collectAsState()
    val activeRecommendation by viewModel.activeRecommendation.collectAsState()
    val showRecommendationPopup by viewModel.showRecommendationPopup.collectAsState()
    val isInstallingRecommendation by viewModel.isInstallingRecommendation.collectAsState()

    // "OpenCodex Free AI" is listed as a provider only while its unlock
    // hasn't expired.
    val isFreeAiProvider =
        aiProvider == dev.sydenix.opencodex.domain.model.AiProvider.OPENCODEX_FREE.id
    // The stored provider string is parsed by enum constant name. Any string that is not a
    // constant name, including a blank one, falls back to OPENROUTER instead of throwing. Keyed on
    // aiProvider, so the parse reruns only when that string changes.
    val activeProviderEnum = remember(aiProvider) {
        try {
            dev.sydenix.opencodex.domain.model.AiProvider.valueOf(aiProvider)
        } catch (e: Exception) {
            dev.sydenix.opencodex.domain.model.AiProvider.OPENROUTER
        }
    }
    // Prefer the endpoint whose id matches activeCustomAiId. When none matches, the first saved
    // endpoint stands in, so the result is null only when no endpoints are saved.
    val activeCustomEndpoint = customAiEndpoints.find { it.id == activeCustomAiId } ?: customAiEndpoints.firstOrNull()
    
    // Label for the active AI. For the custom provider with an endpoint named "Local" and model
    // "qwen" this gives "Local • qwen". With a blank model it shows the name plus the method label
    // in brackets. With no endpoint at all it shows customAiModel, or "Custom API" when that is
    // blank. Every other provider shows aiModel unchanged.
    val activeAiDisplayLabel = when (aiProvider) {
        dev.sydenix.opencodex.domain.model.AiProvider.OPENCODEX_FREE.id -> "OpenCodex Free AI"
        dev.sydenix.opencodex.domain.model.AiProvider.CUSTOM.id -> {
            when {
                activeCustomEndpoint != null && activeCustomEndpoint.model.isNotBlank() -> activeCustomEndpoint.name + " • " + activeCustomEndpoint.model
                activeCustomEndpoint != null -> activeCustomEndpoint.name + " [" + activeCustomEndpoint.method.label + "]"
                else -> customAiModel.ifBlank { "Custom API" }
            }
        }
        dev.sydenix.opencodex.domain.model.AiProvider.OLLAMA.id -> "Ollama (" + ollamaModel + ")"
        else -> aiModel
    }

    // The set is rebuilt only when one of these keys changes, so the free-AI expiry is compared
    // with the clock only at that moment. An unlock that runs out while this stays composed keeps
    // the provider listed until a key changes. A provider counts as configured when its key list
    // is non-empty or its single key is non-blank. Ollama needs only a non-blank URL, and Custom
    // needs at least one saved endpoint.
    val configuredProviders = remember(
        freeAiUnlockExpiryMs, openRouterApiKeys, openRouterApiKey, geminiApiKeys, geminiApiKey,
        openAiApiKeys, openAiApiKey, anthropicApiKeys, anthropicApiKey,
        ollamaUrl, customAiEndpoints
    ) {
        buildSet {
            if (freeAiUnlockExpiryMs > System.currentTimeMillis()) add(AiProvider.OPENCODEX_FREE)
            if (openRouterApiKeys.isNotEmpty() || openRouterApiKey.isNotBlank()) add(AiProvider.OPENROUTER)
            if (geminiApiKeys.isNotEmpty() || geminiApiKey.isNotBlank()) add(AiProvider.GEMINI)
            if (openAiApiKeys.isNotEmpty() || openAiApiKey.isNotBlank()) add(AiProvider.OPENAI)
            if (anthropicApiKeys.isNotEmpty() || anthropicApiKey.isNotBlank()) add(AiProvider.ANTHROPIC)
            if (ollamaUrl.isNotBlank()) add(AiProvider.OLLAMA)
            if (customAiEndpoints.isNotEmpty()) add(AiProvider.CUSTOM)
        }
    }

    // Model id handed to the editor and the switcher. Custom tries the endpoint's model first,
    // then its name when the model is blank, then aiModel when there is no endpoint. Ollama falls
    // back to "llama3.2" when no model is set.
    val effectiveActiveModelId = when (activeProviderEnum) {
        AiProvider.OPENCODEX_FREE -> "opencodex-free-ai"
        AiProvider.CUSTOM -> activeCustomEndpoint?.model?.ifBlank { activeCustomEndpoint.name } ?: aiModel
        AiProvider.OLLAMA -> ollamaModel.ifBlank { "llama3.2" }
        else -> aiModel
    }

    // Rebuilt on every composition. The callbacks forward the chosen provider, model and optional
    // custom endpoint id to the view model.
    val aiSwitcherState = AiSwitcherState(
        activeProvider = activeProviderEnum,
        activeModelId = effectiveActiveModelId,
        liveModelsByProvider = liveModelsByProvider,
        isFetchingModels = isFetchingModels,
        modelFetchStatus = modelFetchStatus,
        customEndpoints = customAiEndpoints,
        activeCustomId = activeCustomAiId,
        configuredProviders = configuredProviders,
        onSelect = { provider, modelId, customId ->
            viewModel.selectAiModel(provider, modelId, customId)
        },
        onSelectProvider = { provider -> viewModel.selectAiProvider(provider) }
    )

    // Any non-zero bottom IME inset counts as the keyboard being open.
    val isImeVisible = WindowInsets.ime.getBottom(density) > 0
    // The bottom bar is hidden in the editor and while the keyboard is open.
    val showBottomNavBar = currentScreen !is Screen.Editor && !isImeVisible
    var measuredBottomNavHeightPx by remember { mutableIntStateOf(0) }
    val navInsetPx = WindowInsets.navigationBars.getBottom(density)
    // Space kept free for the bottom bar: its measured height without the system
    // navigation inset, but never less than 80dp.
    val bottomNavReservedPadding: Dp = if (showBottomNavBar) {
        // Example: a measured bar of 300px with a 63px navigation inset at density 2.625 leaves
        // 237px, about 90dp, which beats the 80dp floor. Before the first measurement the height
        // is 0, the difference is clamped to 0, and the 80dp floor applies.
        val measuredContentDp = with(density) { (measuredBottomNavHeightPx - navInsetPx).coerceAtLeast(0).toDp() }
        maxOf(measuredContentDp, 80.dp)
    } else {
        0.dp
    }

    OpenCodexTheme(darkTheme = darkTheme) {
        when (val screen = currentScreen) {
            is Screen.Home -> {
                // The tab index lives inside the Home branch. Leaving Home for another screen
                // drops it, and coming back starts again on tab 0 (Projects).
                var selectedIndex by remember { mutableStateOf(0) }
                val ctx = LocalContext.current
                androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the tab content all the height left after the bar, which
                    // keeps the NavigationBar at the bottom.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        when (selectedIndex) {
                            0 -> Home(
                                projects = projects,
                                onOpenProject = { viewModel.openExistingProject(it) },
                                onCreateProject = { name, pkg, type -> viewModel.createProject(name, pkg, type) },
                                onOpenTerminal = { id -> viewModel.openOutputForProject(id) },
                                onDeleteProject = { viewModel.deleteProject(it) },
                                onExportProject = { id ->
                                    scope.launch {
                                        // zipProject runs in the composition's scope, so it is
                                        // cancelled if OpenCodexApp leaves composition. A null
                                        // path is the only failure signal and gets its own toast.
                                        val path = viewModel.zipProject(id)
                                        if (path != null) Toast.makeText(ctx, "Zipped successfully to " + path, Toast.LENGTH_LONG).show()
                                        else Toast.makeText(ctx, "Failed to zip project.", Toast.LENGTH_LONG).show()
                                    }
                                },
                                onImportProject = { path -> viewModel.importProjectFromZip(path) },
                                onOpenFolder = { id ->
                                    val dir = viewModel.getProjectDirectory(id)
                                    if (dir != null && dir.exists()) {
                                        // VIEW intent on a file URI of the project directory.
                                        // NEW_TASK lets it start from a context that may not be an
                                        // Activity, and NEW_DOCUMENT opens it as its own recents
                                        // entry.
                                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                                            setDataAndType(android.net.Uri.fromFile(dir), "resource/folder")
                                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                                        }
                                        // Any exception from starting the chooser ends in a toast
                                        // rather than a crash.
                                        try {
                                            ctx.startActivity(android.content.Intent.createChooser(intent, "Open folder in"))
                                        } catch (e: Exception) {
                                            Toast.makeText(ctx, "No file manager installed.", Toast.LENGTH_LONG).show()
                                        }
                                    } else {
                                        Toast.makeText(ctx, "Directory not found.", Toast.LENGTH_LONG).show()
                                    }
                                },
                                onTabChange = { selectedIndex = it }
                            )
                            1 -> GistsScreen(onCreateEditor = { id -> viewModel.createGistEditor(id) })
                            2 -> dev.sydenix.opencodex.ui.menu.SettingsMenu(
                                port = "", host = "", isCheckingUpdate = isCheckingUpdate,
                                updateCheckStatus = updateCheckStatus, info = null, bannedModels = emptySet(),
                                hasGitHubToken = githubToken.isNotBlank(), gitHubLogin = gitHubUser?.login,
                                signingKeyId = gitSigningConfig?.signingKeyId, signingEmail = gitSigningConfig?.autoEmail,
                                updateRepo = updateRepo, updateLandingUrl = updateLandingUrl,
                                lastUpdateCheckMs = lastUpdateCheck, onPortChange = { },
                                onHostChange = { },
                                onUpdateLandingPage = { viewModel.updateUpdateLandingUrl(it) },
                                onCheckForUpdates = {
                                    viewModel.checkForUpdates(manual = true)
                                },
                                onUnbanModel = { viewModel.unbanModel(it) }
                            )
                            3 -> dev.sydenix.opencodex.ui.menu.AboutMenu(
                                postUpdateNotice = postUpdateNotice,
                                updateCheckStatus = updateCheckStatus,
                                isCheckingUpdate = isCheckingUpdate,
                                updateLandingUrl = updateLandingUrl,
                                lastUpdateCheckMs = lastUpdateCheck,
                                onCheckForUpdates = { viewModel.checkForUpdates(manual = true) },
                                onDismissPostUpdateNotice = { viewModel.dismissPostUpdateNotice() },
                                onUpdateLandingPage = { viewModel.updateUpdateLandingUrl(it) }
                            )
                        }
                    }
                    // Item order must match the indices in the when above: 0 Projects, 1 Gists, 2
                    // Settings, 3 About.
                    NavigationBar {
                        NavigationBarItem(
                            selected = selectedIndex == 0,
                            onClick = { selectedIndex = 0 },
                            icon = { Icon(imageVector = Icons.Default.Folder, contentDescription = "Projects") },
                            label = { Text("Projects") }
                        )
                        NavigationBarItem(
                            selected = selectedIndex == 1,
                            onClick = { selectedIndex = 1 },
                            icon = { Icon(imageVector = Icons.Default.GifBox, contentDescription = "Gists") },
                            label = { Text("Gists") }
                        )
                        NavigationBarItem(
                            selected = selectedIndex == 2,
                            onClick = { selectedIndex = 2 },
                            icon = { Icon(imageVector = Icons.Default.Settings, contentDescription = "Settings") },
                            label = { Text("Settings") }
                        )
                        NavigationBarItem(
                            selected = selectedIndex == 3,
                            onClick = { selectedIndex = 3 },
                            icon = { Icon(imageVector = Icons.Default.Info, contentDescription = "About") },
                            label = { Text("About") }
                        )
                    }
                }
            }
            is Screen.Editor -> {
                // Run and terminal actions both switch to the output screen for this project.
                // onRunOnDevice then starts the run for the same id. The unread count is the
                // number of error log entries, recounted on each composition.
                Editor(
                    fontSizeSp = editorFontSize,
                    wordWrap = wordWrap,
                    autoIndent = autoIndent,
                    activeProjectFiles = activeProjectFiles,
                    activeFilePath = screen.filePath,
                    openTabs = screen.openTabs,
                    recentFiles = screen.recentFiles,
                    isCompilingOrBuilding = isOutputRunning,
                    projectHasGit = screen.gitRepoPath != null,
                    onRunOnDevice = {
                        viewModel.openOutputForProject(screen.projectId)
                        viewModel.runProjectFiles(screen.projectId)
                    },
                    onOpenTerminal = {
                        viewModel.openOutputForProject(screen.projectId)
                    },
                    onSelectFile = { evt -> viewModel.persistEditorCursors(evt) },
                    onSaveCursorPositions = { p -> viewModel.persistEditorCursors(p) },
                    onCloseFile = { viewModel.closeEditorFile(it) },
                    onCreateFile = { viewModel.createFile(it) },
                    onDeleteFile = { viewModel.deleteFile(it) },
                    onRenameFile = { old, new -> viewModel.renameFile(old, new) },
                    onMoveFile = { old, new -> viewModel.moveFile(old, new) },
                    onRenameFolder = { old, new -> viewModel.renameFolder(old, new) },
                    onMoveFolder = { old, new -> viewModel.moveFolder(old, new) },
                    onSaveFile = { viewModel.saveFile(it) },
                    isAiGenerating = isAiGenerating,
                    onSendAiPrompt = { prompt -> viewModel.sendAiPrompt(prompt, screen.projectId) },
                    onAddAiCodeToEditor = { screen.onContentChanged(it) },
                    onTogglePathAdb = { },
                    onUpdateProject = { },
                    onCloneProject = { folderName, profile ->
                        viewModel.cloneProjectFromGithub(folderName, profile)
                    },
                    onDiscardLocalChanges1 = { viewModel.discardLocalProjectChanges(screen.projectId) },
                    onCreateSnapshot1 = { viewModel.createProjectSnapshot(screen.projectId) },
                    onRestorePreviousSnapshot1 = { viewModel.restorePreviousSnapshot(screen.projectId) },
                    isCloningRepo = isCloningRepo,
                    cloneStatusMessage = cloneStatusMessage,
                    activeProvider = activeProviderEnum,
                    activeModelId = effectiveActiveModelId,
                    modelSwitcherState = aiSwitcherState, onExit = { viewModel.exitEditor() },
                    lspStatus = "OpenCodex Kotlin Plus Language Server",
                    lspDiagnostics = emptyList(),
                    gitBranch = "main",
                    isProjectOpen = true,
                    onOpenFolder = { },
                    onOpenProject = { viewModel.openExistingProject(it) },
                    onCreateProject = { name, constellation, template -> viewModel.createProject(name, constellation, template) },
                    projects = projects,
                    pendingFilesToOpen = pendingFilesToOpen,
                    onFilesOpened = { viewModel.clearPendingFilesToOpen() },
                    outputLogs = outputLogs,
                    onNavigateToOutput = { viewModel.openOutputForProject(screen.projectId) },
                    onNavigateToSettings = { viewModel.openSettings() },
                    unreadOutputCount = outputLogs.count { it.isError },
                    filesNewlyWritten = screen.filesNewlyWritten
                )
            }
            is Screen.Settings -> {
                // onAiProviderChange writes the provider and the model. It then stores the same
                // model string again as the Ollama model, together with the URL u.
                SettingsScreen(
                    darkTheme = darkTheme,
                    onToggleDarkTheme = { viewModel.toggleDarkTheme() },
                    editorFontSize = editorFontSize,
                    onEditorFontSizeChange = { viewModel.updateEditorFontSize(it) },
                    wordWrap = wordWrap,
                    onToggleWordWrap = { viewModel.toggleWordWrap() },
                    autoIndent = autoIndent,
                    onToggleAutoIndent = { viewModel.toggleAutoIndent() },
                    aiProvider = aiProvider,
                    aiModel = aiModel,
                    openRouterApiKey = openRouterApiKey,
                    geminiApiKey = geminiApiKey,
                    openAiApiKey = openAiApiKey,
                    anthropicApiKey = anthropicApiKey,
                    openRouterApiKeys = openRouterApiKeys,
                    geminiApiKeys = geminiApiKeys,
                    openAiApiKeys = openAiApiKeys,
                    anthropicApiKeys = anthropicApiKeys,
                    customAiUrl = customAiUrl,
                    customAiKey = customAiKey,
                    customAiModel = customAiModel,
                    customAiEndpoints = customAiEndpoints,
                    activeCustomAiId = activeCustomAiId,
                    ollamaUrl = ollamaUrl,
                    ollamaModel = ollamaModel,
                    onSaveCustomAiEndpoints = { eps, id -> viewModel.saveCustomAiEndpoints(eps, id) },
                    onAiProviderChange = { p, m, u ->
                        viewModel.updateAiProvider(p)
                        viewModel.updateAiModel(m)
                        viewModel.updateOllamaSettings(u, m)
                    },
                    onUpdateApiKeys = { o, g, a, c, custom ->
                        viewModel.updateApiKeys(o, g, a, c, custom)
                    },
                    onUpdateApiKeysList = { o, g, a, c, custom ->
                        viewModel.updateApiKeysList(o, g, a, c, custom)
                    },
                    aiTestResult = aiTestResult,
                    isTestingConnection = isTestingConnection,
                    onTestAiConnection = { p, k, m, c, u ->
                        viewModel.testAiConnection(p, k, m, c, u)
                    },
                    githubToken = githubToken,
                    gitHubUser = gitHubUser,
                    signingConfig = gitSigningConfig,
                    onUpdateGitSigningConfig = { name, email, keyId ->
                        viewModel.updateGitSigningConfig(name, email, keyId)
                    },
                    onUpdateGithubToken = { viewModel.updateGithubToken(it) },
                    onOpenCodexGithubLogin = { viewModel.startOpenCodexGithubLogin() },
                    availableRelease = availableRelease,
                    isCheckingUpdate = isCheckingUpdate,
                    updateCheckStatus = updateCheckStatus,
                    updateRepo = updateRepo,
                    updateLandingUrl = updateLandingUrl,
                    lastUpdateCheckMs = lastUpdateCheck,
                    onCheckForUpdates = { viewModel.checkForUpdates(manual = true) },
                    onUpdateRepoChange = { viewModel.updateUpdateRepo(it) },
                    onUpdateLandingPageChange = { viewModel.updateUpdateLandingUrl(it) },
                    onNavigateToEditor = { viewModel.returnToEditor() },
                    onNavigateToOutput = { viewModel.openOutput() },
                    onRestartApplication = { viewModel.restartApplication(context) },
                    snippets = snippets,
                    onInsertSnippet = { viewModel.insertSnippet(it) },
                    onDeleteSnippet = { viewModel.deleteSnippet(it) },
                    onFetchModels = { p, k, c, u -> viewModel.fetchModels(p, k, c, u) },
                    unreadOutputCount = outputLogs.count { it.isError },
                    onUpdateOutputMessage = { viewModel.configureOutputLines(it) },
                    postUpdateNotice = postUpdateNotice,
                    onDismissPostUpdateNotice = { viewModel.dismissPostUpdateNotice() },
                    onPreviewFreeAiProgram = { viewModel.generateAiCode("free-ai-preview-prompt") },
                    onBackup = { viewModel.backupProjects() },
                    onRestore = { viewModel.restoreProjects() }
                )
            }
            is Screen.Output -> {
                // The recommendation popup dismisses itself after 120_000 ms, two minutes.
                // Accepting runs the item's install command in the selected project's terminal.
                // installStatus and the recording path are read straight from their utility
                // objects.
                OutputScreen(
                    selectedProjectId = screen.projectId,
                    projects = projects,
                    outputProfile = outputProfile,
                    deviceToolchain = deviceToolchain,
                    onSetOutputProfile = { viewModel.setOutputProfile(it) },
                    outputLogs = outputLogs,
                    outputWorkingDir = outputWorkingDir,
                    isOutputRunning = isOutputRunning,
                    builtApkFile = builtApkFile,
                    installStatus = dev.sydenix.opencodex.utils.ApkInstallManager.installStatus,
                    outputCommandHistory = outputCommandHistory,
                    onDismissRecommendation = { viewModel.dismissTerminalInstallPrompt() },
                    onRunTerminalInstall = { pkg -> viewModel.runTerminalCommand(pkg) },
                    onInstallRecommended = { item ->
                        com.example.installcore.ui.InstallRecommendationPopup(
                            item = item,
                            onDismiss = { viewModel.dismissTerminalInstallPrompt() },
                            onInstallRecommended = { viewModel.runSelectedProjectTerminalCommand(it.installCmd) },
                            onOpenDownloads = { },
                            autoDismissMs = 120_000L
                        )
                    },
                    webPreviewFile = webPreviewFile,
                    outputProjectRepoMeta = outputProjectRepoMeta,
                    audioFilePath = dev.sydenix.opencodex.utils.VoiceRecorder.lastRecordingPath,
                    githubToken = githubToken,
                    outputAiMessages = outputAiMessages,
                    isOutputAiGenerating = isOutputAiGenerating,
                    onNavigateToEditor = { viewModel.openExistingProjectEditor(screen.projectId) },
                    onNavigateToSettings = { viewModel.openSettings() },
                    onNavigateToHome = { viewModel.openHome() },
                    onSelectProject = { viewModel.updateSelectedOutputProjectId(it) },
                    onRunProject = { viewModel.runProjectFiles(it) },
                    onOpenWebPreview = { viewModel.openWebPreview(it) },
                    onCompileNative = { path, flags, needsJni -> viewModel.compileNativeBinary(path, flags, needsJni) },
                    onTranslateNativeTerminal = { logText -> viewModel.translateNativeTerminal(logText) },
                    onCloneAndOpenGist = { gistId, onComplete ->
                        viewModel.cloneAndOpenGist(gistId, onComplete)
                    },
                    onTranscribeAudio = { cb -> viewModel.transcribeAudio(cb) },
                    onCloneRepoToHome = { viewModel.cloneRepoToHome(it) },
                    onSendOutputAiMessage = { prompt -> viewModel.sendOutputAiMessage(prompt, screen.projectId) },
                    onRunTerminalCommand = { viewModel.runTerminalCommand(it) },
                    onCancelActiveTerminal = { viewModel.cancelActiveTerminal() },
                    onClearLogs = { viewModel.clearOutputLogs() },
                    onInstallApk = { path -> viewModel.installApk(path) },
                    snippets = snippets
                )
            }
            is Screen.OutputNative -> {
                NativeTerminalScreen(
                    projectId = screen.projectId,
                    executablePath = screen.executablePath,
                    launcherType = screen.launcherType,
                    onClose = { viewModel.closeOutputNative() },
                    outputProfile = outputProfile,
                    onSetOutputProfile = { viewModel.setOutputProfile(it) },
                    onCreateExecutable = { viewModel.createExecutableWrapper(it) }
                )
            }
            is Screen.OutputTerminal -> {
                val terminalVMViewModel = dev.sydenix.opencodex.viewmodel.LinuxTerminalViewModel()
                // Keyed on Unit, so initialization runs once each time this branch enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) {
                    terminalVMViewModel.initialize(context, projects, screen.projectId)
                }

                val isTerminalMarkdownMode by terminalVMViewModel.isMarkdownTerminalMode.collectAsState()
                // The terminal view model's markdown flag picks between the interactive Linux
                // terminal and the markdown view. The flows in the markdown branch are collected
                // only while that mode is on.
                if (!isTerminalMarkdownMode) {
                    LinuxTerminalScreen(
                        workingDir = screen.workingDir,
                        initialCommand = screen.initialCommand,
                        projectId = screen.projectId,
                        terminalVM = terminalVMViewModel,
                        onNavigateBack = { viewModel.closeOutputTerminal() }
                    )
                } else {
                    val logs by terminalVMViewModel.logs.collectAsState()
                    val oracleOutput by terminalVMViewModel.oracleOutput.collectAsState()
                    val isOracleGenerating by terminalVMViewModel.isOracleGenerating.collectAsState()

                    MarkdownTerminal(
                        logs = logs,
                        oracleOutput = oracleOutput,
                        isOracleGenerating = isOracleGenerating,
                        onExecuteCommand = { terminalVMViewModel.executeCommand(it) },
                        onExecuteAiCommand = { terminalVMViewModel.executeAiCommand(it) },
                        onNavigateBack = { viewModel.closeOutputTerminal() }
                    )
                }
            }
        }
    }
}
