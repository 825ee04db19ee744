package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.runner.ProjectExecutionEngine
import dev.sydenix.opencodex.core.runner.PythonWasmRunnerHost
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.core.updater.GitHubRelease
import dev.sydenix.opencodex.core.updater.GitHubUpdateManager
import dev.sydenix.opencodex.data.ai.AiRepository
import dev.sydenix.opencodex.data.github.GitHubAccountManager
import dev.sydenix.opencodex.data.github.GitHubService
import dev.sydenix.opencodex.data.github.GitHubUser
import dev.sydenix.opencodex.data.github.GitSigningConfig
import dev.sydenix.opencodex.data.local.LocalProjectManager
import dev.sydenix.opencodex.data.local.ProjectRepoMetadataManager
import dev.sydenix.opencodex.data.local.SafWorkspaceImporter
import dev.sydenix.opencodex.data.local.WorkspaceBackupManager
import dev.sydenix.opencodex.data.local.db.OpenCodexDatabase
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Holds the app-wide UI state. Each private MutableStateFlow is exposed only through a read-only
 * asStateFlow view, so writes stay inside this class. Preference flows are mirrored with
 * stateIn(Eagerly). Collection starts at construction and runs until viewModelScope is cancelled,
 * and until the first stored value arrives readers see the literal default given here.
 */
class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Several members below take this instance in their constructors, so it has to be declared
     * first.
     */
    private val preferencesManager = PreferencesManager(application)
    private val localProjectManager = LocalProjectManager(application)
    private val snippetManager = SnippetManager(application)
    private val aiRepository = AiRepository(preferencesManager)
    private val gitHubService = GitHubService(preferencesManager)
    private val gitHubUpdateManager = GitHubUpdateManager(preferencesManager)
    private val gitHubAccountManager = GitHubAccountManager(preferencesManager)
    private val pythonWasmRunner = PythonWasmRunnerHost(application)
    private val database = OpenCodexDatabase.getInstance(application)
    private val projectFileRepository = ProjectFileRepository(database.projectFileDao())
    private val projectRepoMetadataManager = ProjectRepoMetadataManager(application)
    private val safWorkspaceImporter = SafWorkspaceImporter(application)
    /**
     * Shares the same manager and repository instances the view model uses, not separate ones. It
     * must be declared after localProjectManager, projectFileRepository, preferencesManager and
     * snippetManager, because initializers run in order.
     */
    val workspaceBackupManager = WorkspaceBackupManager(
        application, localProjectManager, projectFileRepository, preferencesManager, snippetManager
    )

    /**
     * Exposed as returned by snippetManager, without a stateIn copy in viewModelScope.
     */
    val snippets: StateFlow<List<CodeSnippet>> = snippetManager.getSnippets()

    private val _currentScreen = MutableStateFlow<Screen>(Screen.Home)
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    // Files UI tree hierarchy explorer state elements
    val currentExpandedPaths = MutableStateFlow<Set<String>>(emptySet())

    private val _activeProjectFiles = MutableStateFlow<List<FileItem>>(emptyList())
    val activeProjectFiles: StateFlow<List<FileItem>> = _activeProjectFiles.asStateFlow()
    
    private val _activeProjectRepoMeta = MutableStateFlow<dev.sydenix.opencodex.data.local.ProjectRepoMetadata?>(null)
    val activeProjectRepoMeta: StateFlow<dev.sydenix.opencodex.data.local.ProjectRepoMetadata?> = _activeProjectRepoMeta.asStateFlow()

    // Multi-file Navigator Navigation actions single trigger event pipeline
    private val _pendingFilesToOpen = MutableStateFlow<List<String>>(emptyList())
    val pendingFilesToOpen: StateFlow<List<String>> = _pendingFilesToOpen.asStateFlow()

    // Settings installation prefs (Dark Mode)
    val darkTheme: StateFlow<Boolean> = preferencesManager.getDarkThemeFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    // IDE Editor Typography prefs
    val editorFontSize: StateFlow<Float> = preferencesManager.getEditorFontSizeFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 14f)
    /**
     * Like the other preference mirrors, this reports the default until the stored value is first
     * emitted.
     */
    val wordWrap: StateFlow<Boolean> = preferencesManager.getWordWrapFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val autoIndent: StateFlow<Boolean> = preferencesManager.getAutoIndentFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    // Integrated AI chat/diff pipeline
    val aiProvider: StateFlow<String> = preferencesManager.getAiProviderFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "OPENROUTER")
    val aiModel: StateFlow<String> = preferencesManager.getAiModelFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "deepseek/deepseek-chat")

    // DevIn AI API Configurations prefs
    val openRouterApiKey: StateFlow<String> = preferencesManager.getOpenRouterApiKeyFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val geminiApiKey: StateFlow<String> = preferencesManager.getGeminiApiKeyFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val openAiApiKey: StateFlow<String> = preferencesManager.getOpenAiApiKeyFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val anthropicApiKey: StateFlow<String> = preferencesManager.getAnthropicApiKeyFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // Multi-key lists
    val openRouterApiKeys: StateFlow<List<String>> = preferencesManager.getOpenRouterApiKeysFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val geminiApiKeys: StateFlow<List<String>> = preferencesManager.getGeminiApiKeysFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val openAiApiKeys: StateFlow<List<String>> = preferencesManager.getOpenAiApiKeysFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val anthropicApiKeys: StateFlow<List<String>> = preferencesManager.getAnthropicApiKeysFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val customAiEndpoints: StateFlow<List<CustomAiEndpoint>> = preferencesManager.getCustomAiEndpointsFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val activeCustomAiId: StateFlow<String> = preferencesManager.getActiveCustomAiIdFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val freeAiUnlockExpiryMs: StateFlow<Long> = preferencesManager.getFreeAiUnlockExpiryMsFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    val customAiUrl: StateFlow<String> = preferencesManager.getCustomAiUrlFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val customAiModel: StateFlow<String> = preferencesManager.getCustomAiModelFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val customAiKey: StateFlow<String> = preferencesManager.getCustomAiKeyFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val ollamaUrl: StateFlow<String> = preferencesManager.getOllamaUrlFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "http://10.0.2.2:11434")
    val ollamaModel: StateFlow<String> = preferencesManager.getOllamaModelFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "llama3.2")

    private val _postUpdateNotice = MutableStateFlow<String?>(null)
    val postUpdateNotice: StateFlow<String?> = _postUpdateNotice.asStateFlow()
    /**
     * Stays null until the stored backup time is read, even if one exists.
     */
    val preUpdateBackupTime: StateFlow<String?> = preferencesManager.getPreUpdateBackupTimeFlow()
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Integrated Source Control pipeline state controls
    val githubUsername: StateFlow<String> = preferencesManager.getGithubUsernameFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val githubToken: StateFlow<String> = preferencesManager.getGithubTokenFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // GitHub account integration pipeline properties
    val gitHubUser: StateFlow<GitHubUser?> = gitHubAccountManager.getCurrentUserFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * This default stands in only until the account manager emits its stored signing config.
     */
    val gitSigningConfig: StateFlow<GitSigningConfig> = gitHubAccountManager.getSigningConfigFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, GitSigningConfig(true, "", "", ""))

    /**
     * Starts as an empty string rather than null, so readers must treat "" as no selection.
     */
    private val _activeProjectId = MutableStateFlow<String>("")
    val activeProjectId: StateFlow<String> = _activeProjectId.asStateFlow()

    // Automatic update check state
    val updateRepo: StateFlow<String> = preferencesManager.getUpdateRepoFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "example-owner/example-repo")
    val updateLandingUrl: StateFlow<String> = preferencesManager.getUpdateLandingUrlFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, "https://updates.example")
    val lastUpdateCheck: StateFlow<String?> = preferencesManager.getLastUpdateCheckFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val dismissedUpdateTag: StateFlow<String?> = preferencesManager.getDismissedUpdateTagFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Null until an update check finds a release.
     */
    private val _availableRelease = MutableStateFlow<GitHubRelease?>(null)
    val availableRelease: StateFlow<GitHubRelease?> = _availableRelease.asStateFlow()
    /**
     * Tracks an update check in flight separately from availableRelease.
     */
    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()
    private val _updateCheckStatus = MutableStateFlow<String?>(null)
    val updateCheckStatus: StateFlow<String?> = _updateCheckStatus.asStateFlow()

    /**
     * Tracks a clone in flight. cloneStatusMessage carries its text separately and starts null.
     */
    private val _isCloningRepo = MutableStateFlow(false)
    val isCloningRepo: StateFlow<Boolean> = _isCloningRepo.asStateFlow()

    private val _cloneStatusMessage = MutableStateFlow<String?>(null)
    val cloneStatusMessage: StateFlow<String?> = _cloneStatusMessage.asStateFlow()

    // AI Assistant/dev ui state flows
    private val _aiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    val aiMessages: StateFlow<List<AiMessage>> = _aiMessages.asStateFlow()
    private val _isAiGenerating = MutableStateFlow(false)
    val isAiGenerating: StateFlow<Boolean> = _isAiGenerating.asStateFlow()

    // Connection Test results pipeline
    private val _aiTestResult = MutableStateFlow<Result<String>?>(null)
    val aiTestResult: StateFlow<Result<String>?> = _aiTestResult.asStateFlow()
    /**
     * Tracks a test in flight separately from aiTestResult, so the previous result can stay
     * visible while a new test runs.
     */
    private val _isTestingConnection = MutableStateFlow(false)
    val isTestingConnection: StateFlow<Boolean> = _isTestingConnection.asStateFlow()

    /**
     * Seeded from the presets so model pickers have entries before any live fetch. groupBy only
     * creates keys for providers that have at least one preset, so a provider without presets is
     * absent from the map rather than mapped to an empty list.
     */
    private val _liveModelsByProvider = MutableStateFlow<Map<AiProvider, List<AiModel>>>(
        AiModel.PRESETS.groupBy { it.provider }
    )
    val liveModelsByProvider: StateFlow<Map<AiProvider, List<AiModel>>> = _liveModelsByProvider.asStateFlow()

    private val _isFetchingModels = MutableStateFlow(false)
    val isFetchingModels: StateFlow<Boolean> = _isFetchingModels.asStateFlow()

    private val _modelFetchStatus = MutableStateFlow<String?>(null)
    val modelFetchStatus: StateFlow<String?> = _modelFetchStatus.asStateFlow()

    // ---------- Code Output: runner pipeline ----------
    private val _selectedOutputProjectId = MutableStateFlow<String?>(null)
    /**
     * Null until an output project is chosen. outputProfile and outputProjectRepoMeta start null
     * alongside it.
     */
    val selectedOutputProjectId: StateFlow<String?> = _selectedOutputProjectId.asStateFlow()

    private val _outputProfile = MutableStateFlow<ProjectProfile?>(null)
    val outputProfile: StateFlow<ProjectProfile?> = _outputProfile.asStateFlow()

    /**
     * The toolchain probe runs synchronously once, while the view model is being constructed, on
     * the thread that creates it. Nothing in this class refreshes it.
     */
    private val _deviceToolchain = MutableStateFlow(ProjectExecutionEngine.probeDeviceToolchain())
    val deviceToolchain: StateFlow<DeviceToolchain> = _deviceToolchain.asStateFlow()

    /** Command output log. */
    private val _outputLogs = MutableStateFlow<List<String>>(emptyList())
    val outputLogs: StateFlow<List<String>> = _outputLogs.asStateFlow()

    private val _outputWorkingDir = MutableStateFlow("")
    val outputWorkingDir: StateFlow<String> = _outputWorkingDir.asStateFlow()

    /**
     * Shown runs use this flag together with outputLogs and outputWorkingDir. All three start idle
     * and empty.
     */
    private val _isOutputRunning = MutableStateFlow(false)
    val isOutputRunning: StateFlow<Boolean> = _isOutputRunning.asStateFlow()

    /** Built APK artifact. */
    private val _builtApkFile = MutableStateFlow<java.io.File?>(null)
    val builtApkFile: StateFlow<java.io.File?> = _builtApkFile.asStateFlow()

    /** Command input history. */
    private val _outputCommandHistory = MutableStateFlow<List<String>>(emptyList())
    val outputCommandHistory: StateFlow<List<String>> = _outputCommandHistory.asStateFlow()

    // Target active root web preview entry point file path resolving
    private val _webPreviewFile = MutableStateFlow<String?>(null)
    val webPreviewFile: StateFlow<String?> = _webPreviewFile.asStateFlow()

    // Repo metadata of the selected output project
    private val _outputProjectRepoMeta = MutableStateFlow<dev.sydenix.opencodex.data.local.ProjectRepoMetadata?>(null)
    val outputProjectRepoMeta: StateFlow<dev.sydenix.opencodex.data.local.ProjectRepoMetadata?> = _outputProjectRepoMeta.asStateFlow()

    // SPLIT ARCHITECTURE PANELS CONTENTS & TRIGGERS
    data class AiSessionRound(
        val promptMessage: AiMessage,              // The user request prompt
        val aiResponse: AiMessage?,                // The AI's initial response pause/suggestion
        val attempts: List<AiMessage>,             // All attempted solutions for this request
        val isResolved: Boolean
    ) {
        // The first approved attempt in list order wins, so if two are flagged, the earlier one is
        // used. For attempts [a1, a2(approved), a3(approved)] this gives a2.
        val approvedAttempt: AiMessage? get() = attempts.firstOrNull { it.isApproved }
        // Falls back to the newest attempt when none is approved. For [a1, a2] with none approved
        // this gives a2. It is null only when attempts is empty.
        val activeAttempt: AiMessage? get() = approvedAttempt ?: attempts.lastOrNull()
    }

    /**
     * Kept apart from aiMessages, so the output panel's chat does not mix with the main assistant
     * history.
     */
    private val _outputAiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    val outputAiMessages: StateFlow<List<AiMessage>> = _outputAiMessages.asStateFlow()

    private val _isOutputAiGenerating = MutableStateFlow(false)
    val isOutputAiGenerating: StateFlow<Boolean> = _isOutputAiGenerating.asStateFlow()

    private val _lastOutputAction = MutableStateFlow<String?>(null)
    val lastOutputAction: StateFlow<String?> = _lastOutputAction.asStateFlow()

    private val _activeRecommendation = MutableStateFlow<LibraryRecommendation?>(null)
    val activeRecommendation: StateFlow<LibraryRecommendation?> = _activeRecommendation.asStateFlow()

    /**
     * The popup flag is separate from activeRecommendation, so a recommendation can stay set while
     * the popup is hidden.
     */
    private val _showRecommendationPopup = MutableStateFlow(false)
    val showRecommendationPopup: StateFlow<Boolean> = _showRecommendationPopup.asStateFlow()

    private val _isInstallingRecommendation = MutableStateFlow(false)
    val isInstallingRecommendation: StateFlow<Boolean> = _isInstallingRecommendation.asStateFlow()

    /** Python WASM runner toggle; off by default. */
    private val _pythonWasmEnabled = MutableStateFlow(false)
    val pythonWasmEnabled: StateFlow<Boolean> = _pythonWasmEnabled.asStateFlow()

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * after every property above. Moved higher, loadProjects and the update checks would meet
     * uninitialized flows and fail at construction.
     */
    init {
        loadProjects()
        checkAppUpdateAndIntegrity()
        checkAutoUpdatesOnLaunch()
    }

}
