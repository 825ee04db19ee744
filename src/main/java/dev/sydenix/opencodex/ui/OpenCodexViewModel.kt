package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.OutputRecommendation
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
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
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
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
import java.io.File
import kotlin.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

// ── ViewModel ─────────────────────────────────────────────────────────────────

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    private val preferencesManager  = PreferencesManager(application)
    private val localProjectManager = LocalProjectManager(application)
    private val snippetManager      = SnippetManager(application)
    private val aiRepository        = AiRepository()
    private val gitHubService             = GitHubService()
    private val gitHubUpdateManager       = GitHubUpdateManager(application)
    private val gitHubAccountManager = GitHubAccountManager(application)
    private val pythonWasmRunner = PythonWasmRunnerHost(application)
    private val database = OpenCodexDatabase.getInstance(application)
    /**
     * Kotlin runs property initializers top to bottom, so the database must come before this
     * repository and this repository before the metadata manager. Reordering these three lines
     * stops the class from compiling.
     */
    private val projectFileRepository = ProjectFileRepository(database)
    private val projectRepoMetadataManager = ProjectRepoMetadataManager(application, projectFileRepository)
    private val safWorkspaceImporter = SafWorkspaceImporter(application)
    private val workspaceBackupManager = WorkspaceBackupManager(application)

    /**
     * Handles of coroutines started by this class, null until one is assigned. The console run,
     * the Files-tab chat and the Output-page chat each have their own field, so replacing one
     * handle does not touch the others.
     */
    private var activeOutputJob: Job? = null
    private var activeAiJob: Job? = null
    private var activeOutputAiJob: Job? = null

    // ── preference flows ──────────────────────────────────────────────────────

    private val snippets: StateFlow<List<CodeSnippet>> = snippetManager.snippets
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * The app opens on the Home screen.
     */
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Home)
    val currentScreen = _currentScreen.asStateFlow()

    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    val projects          = _projects.asStateFlow()

    /** Currently expanded directory paths in the file explorer. */
    internal val currentExpandedPaths = MutableStateFlow<Set<String>>(emptySet())

    /** Files of the active project. */
    private val _activeProjectFiles = MutableStateFlow<List<FileItem>>(emptyList())
    val activeProjectFiles          = _activeProjectFiles.asStateFlow()

    /**
     * Starts as a default ProjectRepoMetadata rather than null, so readers never need a null
     * check.
     */
    private val _activeProjectRepoMeta = MutableStateFlow(ProjectRepoMetadata())
    val activeProjectRepoMeta          = _activeProjectRepoMeta.asStateFlow()

    /** Files queued to open automatically in the editor. */
    internal val _pendingFilesToOpen = MutableStateFlow<List<String>>(emptyList())
    val pendingFilesToOpen           = _pendingFilesToOpen.asStateFlow()

    /**
     * Lazily starts collecting on the first subscriber and keeps collecting until viewModelScope
     * is cancelled. Until the stored value arrives, value returns the default given here. So an
     * early read sees dark theme, font size 14, no word wrap and auto-indent on, whatever the user
     * saved.
     */
    val darkTheme       = preferencesManager.darkThemeFlow.stateIn(viewModelScope, SharingStarted.Lazily, true)
    val editorFontSize  = preferencesManager.editorFontSizeFlow.stateIn(viewModelScope, SharingStarted.Lazily, 14f)
    val wordWrap        = preferencesManager.wordWrapFlow.stateIn(viewModelScope, SharingStarted.Lazily, false)
    val autoIndent      = preferencesManager.autoIndentFlow.stateIn(viewModelScope, SharingStarted.Lazily, true)
    val aiProvider      = preferencesManager.aiProviderFlow.stateIn(viewModelScope, SharingStarted.Lazily, "OpenRouter")
    val aiModel         = preferencesManager.aiModelFlow.stateIn(viewModelScope, SharingStarted.Lazily, "")
    /**
     * Each provider has two flows: one for its single active key and, below, one for its full key
     * list. Both read as empty until preferences load, so an empty key here does not prove the
     * user has none.
     */
    val openRouterApiKey = preferencesManager.aiApiKeyFlow(AiProvider.OPENROUTER).stateIn(viewModelScope, SharingStarted.Lazily, "")
    val geminiApiKey     = preferencesManager.aiApiKeyFlow(AiProvider.GEMINI).stateIn(viewModelScope, SharingStarted.Lazily, "")
    val openAiApiKey     = preferencesManager.aiApiKeyFlow(AiProvider.OPENAI).stateIn(viewModelScope, SharingStarted.Lazily, "")
    val anthropicApiKey  = preferencesManager.aiApiKeyFlow(AiProvider.ANTHROPIC).stateIn(viewModelScope, SharingStarted.Lazily, "")
    val openRouterApiKeys = preferencesManager.aiApiKeysFlow(AiProvider.OPENROUTER).stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val geminiApiKeys     = preferencesManager.aiApiKeysFlow(AiProvider.GEMINI).stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val openAiApiKeys     = preferencesManager.aiApiKeysFlow(AiProvider.OPENAI).stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val anthropicApiKeys  = preferencesManager.aiApiKeysFlow(AiProvider.ANTHROPIC).stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // ── custom AI endpoints ────────────────────────────────────────────────────
    val customAiEndpoints: StateFlow<List<CustomAiEndpoint>> = preferencesManager.customAiEndpointsFlow.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    /**
     * Until the stored choice loads, "free-template" is reported as the active custom endpoint id.
     */
    val activeCustomAiId  = preferencesManager.activeCustomAiIdFlow.stateIn(viewModelScope, SharingStarted.Lazily, "free-template")

    // ── free AI ───────────────────────────────────────────────────────────────
    val freeAiUnlockExpiryMs = preferencesManager.freeAiUnlockExpiryMsFlow.stateIn(viewModelScope, SharingStarted.Lazily, 0L)

    // ── local AI ───────────────────────────────────────────────────────────────
    val customAiUrl    = preferencesManager.customAiUrlFlow.stateIn(viewModelScope, SharingStarted.Lazily, "")
    val customAiModel  = preferencesManager.customAiModelFlow.stateIn(viewModelScope, SharingStarted.Lazily, "")
    val customAiKey    = preferencesManager.customAiKeyFlow.stateIn(viewModelScope, SharingStarted.Lazily, "")
    /**
     * Defaults to the loopback address on port 11434, the port Ollama listens on by default, with
     * "llama3.2" as the model.
     */
    val ollamaUrl      = preferencesManager.ollamaUrlFlow.stateIn(viewModelScope, SharingStarted.Lazily, "http://127.0.0.1:11434")
    val ollamaModel    = preferencesManager.ollamaModelFlow.stateIn(viewModelScope, SharingStarted.Lazily, "llama3.2")

    private val _postUpdateNotice = MutableStateFlow("")
    val postUpdateNotice = _postUpdateNotice.asStateFlow()
    val preUpdateBackupTime = preferencesManager.backupTimeFlow.stateIn(viewModelScope, SharingStarted.Lazily, "")

    val githubUsername = preferencesManager.githubUsernameFlow.stateIn(viewModelScope, SharingStarted.Lazily, "")
    val githubToken    = preferencesManager.githubTokenFlow.stateIn(viewModelScope, SharingStarted.Lazily, "")
    val gitHubUser         = preferencesManager.gitHubUserFlow.stateIn(viewModelScope, SharingStarted.Lazily, GitHubUser())
    val gitSigningConfig   = preferencesManager.gitSigningConfigFlow.stateIn(viewModelScope, SharingStarted.Lazily, GitSigningConfig())

    /**
     * Internal rather than private, so code elsewhere in this module can write it directly.
     * Screens read the asStateFlow view below, which cannot be written through.
     */
    internal val _activeProjectId = MutableStateFlow<String?>(null)
    val activeProjectId = _activeProjectId.asStateFlow()
    /**
     * Falls back to the built-in repository and landing URL from OpenCodexConstants until stored
     * values load.
     */
    val updateRepo = preferencesManager.updateRepoFlow
        .stateIn(viewModelScope, SharingStarted.Lazily, OpenCodexConstants.DEFAULT_UPDATE_REPO)

    val updateLandingUrl = preferencesManager.updateLandingUrlFlow
        .stateIn(viewModelScope, SharingStarted.Lazily, OpenCodexConstants.DEFAULT_UPDATE_LANDING_URL)

    val lastUpdateCheck = preferencesManager.lastUpdateCheckFlow
        .stateIn(viewModelScope, SharingStarted.Lazily, "")

    val dismissedUpdateTag = preferencesManager.dismissedUpdateTagFlow
        .stateIn(viewModelScope, SharingStarted.Lazily, "")

    /**
     * Null while no release is being offered.
     */
    private val _availableRelease = MutableStateFlow<GitHubRelease?>(null)
    val availableRelease = _availableRelease.asStateFlow()

    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate = _isCheckingUpdate.asStateFlow()

    private val _updateCheckStatus = MutableStateFlow("")
    val updateCheckStatus = _updateCheckStatus.asStateFlow()

    private val _isCloningRepo = MutableStateFlow(false)
    val isCloningRepo = _isCloningRepo.asStateFlow()

    private val _cloneStatusMessage = MutableStateFlow("")
    val cloneStatusMessage = _cloneStatusMessage.asStateFlow()

    // ── AI chat state ──────────────────────────────────────────────────────────

    internal val _aiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    val aiMessages           = _aiMessages.asStateFlow()

    internal val _isAiGenerating = MutableStateFlow(false)
    val isAiGenerating           = _isAiGenerating.asStateFlow()

    /**
     * Null means no connection test has produced a result yet. This is kotlin.Result, imported
     * explicitly, holding either the returned text or the failure.
     */
    private val _aiTestResult = MutableStateFlow<Result<String>?>(null)
    val aiTestResult = _aiTestResult.asStateFlow()

    private val _isTestingConnection = MutableStateFlow(false)
    val isTestingConnection = _isTestingConnection.asStateFlow()

    /**
     * Keyed by provider, so a fetch for one provider can be stored without dropping another
     * provider's list. An empty map means nothing has been fetched.
     */
    private val _liveModelsByProvider = MutableStateFlow<Map<AiProvider, List<AiModel>>>(emptyMap())
    val liveModelsByProvider = _liveModelsByProvider.asStateFlow()

    private val _isFetchingModels = MutableStateFlow(false)
    val isFetchingModels = _isFetchingModels.asStateFlow()

    /**
     * Null means no status to show, which is separate from an empty message.
     */
    private val _modelFetchStatus = MutableStateFlow<String?>(null)
    val modelFetchStatus = _modelFetchStatus.asStateFlow()

    // ── isolated output page ───────────────────────────────────────────────────

    private val _selectedOutputProjectId = MutableStateFlow<String?>(null)
    val selectedOutputProjectId          = _selectedOutputProjectId.asStateFlow()

    /**
     * Null until an execution profile is set for the selected Output project.
     */
    internal val _outputProfile = MutableStateFlow<ProjectExecutionProfile?>(null)
    val outputProfile                    = _outputProfile.asStateFlow()

    private val _deviceToolchain = MutableStateFlow<DeviceToolchainInfo?>(null)
    val deviceToolchain              = _deviceToolchain.asStateFlow()

    private val _outputLogs = MutableStateFlow<List<OutputLogEntry>>(emptyList())
    val outputLogs          = _outputLogs.asStateFlow()

    internal val _outputWorkingDir = MutableStateFlow<String?>(null)
    val outputWorkingDir           = _outputWorkingDir.asStateFlow()

    private val _isOutputRunning = MutableStateFlow(false)
    val isOutputRunning          = _isOutputRunning.asStateFlow()

    /** Built APK file, null until one is available. */
    private val _builtApkFile = MutableStateFlow<File?>(null)
    val builtApkFile          = _builtApkFile.asStateFlow()

    /** Command history of the output console. */
    private val _outputCommandHistory = MutableStateFlow<List<String>>(emptyList())
    val outputCommandHistory          = _outputCommandHistory.asStateFlow()

    /** File shown in the web preview. */
    private val _webPreviewFile = MutableStateFlow<File?>(null)
    val webPreviewFile          = _webPreviewFile.asStateFlow()

    /** Git metadata for the Output page selected project (independent of Files tab). */
    internal val _outputProjectRepoMeta = MutableStateFlow(ProjectRepoMetadata())
    val outputProjectRepoMeta           = _outputProjectRepoMeta.asStateFlow()

    /** Dedicated AI chat messages for the Output page — isolated from Files-tab AI chat. */
    internal val _outputAiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    val outputAiMessages           = _outputAiMessages.asStateFlow()

    internal val _isOutputAiGenerating = MutableStateFlow(false)
    val isOutputAiGenerating           = _isOutputAiGenerating.asStateFlow()

    /** Describes the last command/action executed on the Output page. */
    internal val _lastOutputAction = MutableStateFlow<OutputLastAction?>(null)
    val lastOutputAction           = _lastOutputAction.asStateFlow()

    // ── Auto tool-install recommendations ─────────────────────────────────────

    private val _activeRecommendation       = MutableStateFlow<OutputRecommendation?>(null)
    val activeRecommendation                = _activeRecommendation.asStateFlow()

    private val _showRecommendationPopup    = MutableStateFlow(false)
    val showRecommendationPopup             = _showRecommendationPopup.asStateFlow()

    private val _isInstallingRecommendation = MutableStateFlow(false)
    val isInstallingRecommendation          = _isInstallingRecommendation.asStateFlow()

    // ── Python WASM runner ─────────────────────────────────────────────────────
    private val _pythonWasmEnabled = MutableStateFlow(false)
    val pythonWasmEnabled = _pythonWasmEnabled.asStateFlow()

}
