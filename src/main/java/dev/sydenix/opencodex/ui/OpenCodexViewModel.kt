/*
 * Backs the app's screens with one AndroidViewModel that builds its storage, GitHub, AI, backup
 * and execution helpers once, mirrors their persisted settings as eagerly started StateFlows, and
 * keeps screen-local state in private or internal MutableStateFlows. Each public function either
 * updates state directly or launches a coroutine in viewModelScope that calls a helper and writes
 * the result back to a flow or a callback. Three Job fields let a new terminal run, chat request
 * or output-page AI request cancel the previous one of the same kind. On the output page,
 * selectOutputProject builds the execution profile that terminal commands, package installs, APK
 * builds and AI debugging read, and each of those returns early while the profile is null.
 */
package dev.sydenix.opencodex.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.OutputRecommendation
import dev.sydenix.opencodex.core.runner.OutputRecommendationEngine
import dev.sydenix.opencodex.core.runner.ProjectExecutionEngine
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.core.runner.PythonWasmRunnerHost
import dev.sydenix.opencodex.core.runner.RecommendationKind
import com.example.BuildConfig
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.core.updater.GitHubRelease
import dev.sydenix.opencodex.core.updater.GitHubUpdateManager
import dev.sydenix.opencodex.data.ai.AiCodePatcher
import dev.sydenix.opencodex.data.ai.AiRepository
import dev.sydenix.opencodex.data.ai.EditKind
import dev.sydenix.opencodex.data.ai.PatchApplyResult
import dev.sydenix.opencodex.data.github.GitHubAccountManager
import dev.sydenix.opencodex.data.github.GitHubCommitResult
import dev.sydenix.opencodex.data.github.GitHubService
import dev.sydenix.opencodex.data.github.GitHubUser
import dev.sydenix.opencodex.data.github.GitSigningConfig
import dev.sydenix.opencodex.data.local.BackupRestoreSummary
import dev.sydenix.opencodex.data.local.LocalProjectManager
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.data.local.ProjectRepoMetadataManager
import dev.sydenix.opencodex.data.local.SafWorkspaceImporter
import dev.sydenix.opencodex.data.local.WorkspaceBackupManager
import dev.sydenix.opencodex.data.local.db.OpenCodexDatabase
import dev.sydenix.opencodex.data.local.db.ProjectFileEntity
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.MessageRole
import dev.sydenix.opencodex.domain.model.Project
import java.io.File
import java.io.InputStream
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Carries what a conflict dialog needs when an AI-proposed edit clashes with a file: the target
 * file and its path relative to projectRootPath, the content on hand and the proposed replacement,
 * the conflict-marker text, and the id of the chat message that produced the edit.
 * onConflictResolved defaults to a no-op and receives the resolved text. Because it is a data
 * class, equals and hashCode include that lambda, which compares by reference, so two prompts with
 * otherwise equal fields but different callbacks are not equal.
 */
data class FileConflictPrompt(
    val file: File,
    val relativePath: String,
    val currentContent: String,
    val proposedContent: String,
    val conflictMarkers: String,
    val projectRootPath: String,
    val messageId: String,
    val onConflictResolved: (String) -> Unit = {} // Will be set when showing modal
)

// ── ViewModel ─────────────────────────────────────────────────────────────────

/**
 * Holds the app-wide UI state. Each private MutableStateFlow is exposed only through a read-only
 * asStateFlow view; the internal ones are written by the helper files of this package as well.
 * Preference flows are mirrored with
 * stateIn(Eagerly). Collection starts at construction and runs until viewModelScope is cancelled,
 * and until the first stored value arrives readers see the literal default given here.
 * As an AndroidViewModel this holds the Application context rather than an Activity, so it
 * survives configuration changes without keeping a destroyed Activity alive.
 * Holds the output panel's state: execution profile, logs, working directory, AI chat and the last
 * action. It starts build, debug and patch-apply work in viewModelScope.
 */
class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {
    // Dependencies
    internal val preferencesManager = PreferencesManager(application)
    // Each helper is constructed once per ViewModel from the Application, so they all outlive
    // configuration changes together with this instance.
    internal val localProjectManager = LocalProjectManager(application)
    private val snippetManager = SnippetManager(application)
    // Shares the same PreferencesManager instance as the update manager, the GitHub helpers and
    // the settings flows declared below.
    internal val aiRepository = AiRepository(preferencesManager)
    // GitHub Service
    private val gitHubService = GitHubService(preferencesManager)
    // Used both by the launch-time update check and by prepareUpdateDownload, which asks it to
    // open the download link.
    private val gitHubUpdateManager = GitHubUpdateManager(preferencesManager)
    private val gitHubAccountManager = GitHubAccountManager(preferencesManager)
    // The WebAssembly Python runner; runTerminalCommand falls back to it for Python commands and
    // the recommendation installer uses it to install packages when no native route applies.
    private val pythonWasmRunner = PythonWasmRunnerHost(application)
    // The repository wraps this database's file DAO; syncDiskToRoom is called after clones,
    // imports, renames, deletes, app updates and editor navigation so the stored rows follow what
    // is on disk.
    private val database = OpenCodexDatabase.getInstance(application)
    internal val projectFileRepository = ProjectFileRepository(database.projectFileDao())
    // Repo metadata is stored per project id; clone, push, delete and the APK cloud build all read
    // or write through this manager.
    internal val projectRepoMetadataManager = ProjectRepoMetadataManager(application)
    internal val safWorkspaceImporter = SafWorkspaceImporter(application)
    // Receives the project manager, file repository, preferences and snippet manager that export
    // and restore below work through. It is public, so screens can reach it directly.
    val workspaceBackupManager = WorkspaceBackupManager(
        application, localProjectManager, projectFileRepository, preferencesManager, snippetManager
    )

    // Shared by runTerminalCommand, installRecommendedPackagesAndRerun and
    // compileKotlinProjectToApk: each cancels whatever job is stored here before storing its own,
    // so only one of them runs at a time.
    private var activeOutputJob: Job? = null
    // Job for the editor chat; sendAiMessage replaces it and cancelAiGeneration cancels it.
    private var activeAiJob: Job? = null
    // Job for the output-page AI debugging chat, kept separate from the editor chat so cancelling
    // one leaves the other running.
    private var activeOutputAiJob: Job? = null

    // ──── StateFlows ────
    val snippets: StateFlow<List<CodeSnippet>> = snippetManager.snippets

    // Navigation
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Home)
    // Written only by navigateTo, which also performs the per-screen loading that an Editor or
    // Output destination needs.
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    // Local Projects Repository State
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    // Replaced as a whole by loadProjects, by navigateTo(Screen.Output) and after restores, each
    // time from a fresh listProjects call.
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    // Files UI tree hierarchy explorer state elements
    // File system tracking state
    /** Currently expanded directory paths in the file explorer. */
    internal val currentExpandedPaths = MutableStateFlow<Set<String>>(emptySet())

    /** Files of the active project. */
    private val _activeProjectFiles = MutableStateFlow<List<FileItem>>(emptyList())
    // Replaced by loadProjectFiles with the tree built for the current set of expanded paths, so
    // collapsed folders contribute no children.
    val activeProjectFiles: StateFlow<List<FileItem>> = _activeProjectFiles.asStateFlow()
    
    // Loaded when the editor opens a project and reloaded after a successful push whose project id
    // matches the active one; null when no metadata is stored.
    private val _activeProjectRepoMeta = MutableStateFlow<dev.sydenix.opencodex.data.local.ProjectRepoMetadata?>(null)
    val activeProjectRepoMeta: StateFlow<dev.sydenix.opencodex.data.local.ProjectRepoMetadata?> = _activeProjectRepoMeta.asStateFlow()

    // Multi-file Navigator Navigation actions single trigger event pipeline
    // File(s) queued by a completed SAF folder import so the Editor can open them on navigation
    /** Files queued to open automatically in the editor. */
    internal val _pendingFilesToOpen = MutableStateFlow<List<String>>(emptyList())
    // importSafFolder puts at most one path here; the editor is expected to open it and call
    // consumePendingFilesToOpen so it is not reopened on the next navigation.
    val pendingFilesToOpen: StateFlow<List<String>> = _pendingFilesToOpen.asStateFlow()

    // ── preference flows ──────────────────────────────────────────────────────
    // Settings installation prefs (Dark Mode)
    val darkTheme: StateFlow<Boolean> = preferencesManager.darkThemeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    // IDE Editor Typography prefs
    val editorFontSize: StateFlow<Float> = preferencesManager.editorFontSizeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 14f)
    // Editor preferences keep their literal defaults here only until the stored values arrive from
    // PreferencesManager.
    val wordWrap: StateFlow<Boolean> = preferencesManager.wordWrapFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val autoIndent: StateFlow<Boolean> = preferencesManager.autoIndentFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    // Integrated AI chat/diff pipeline
    val aiProvider: StateFlow<String> = preferencesManager.aiProviderFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "OPENROUTER")
    // Written through PreferencesManager by switchAiProviderAndModel and the custom-endpoint
    // functions; the defaults here only cover the first moments before the stored provider and
    // model load.
    val aiModel: StateFlow<String> = preferencesManager.aiModelFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "deepseek/deepseek-chat")

    // DevIn AI API Configurations prefs
    val openRouterApiKey: StateFlow<String> = preferencesManager.openRouterApiKeyFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    // Single-key flows default to an empty string, which readers must treat as no key configured.
    val geminiApiKey: StateFlow<String> = preferencesManager.geminiApiKeyFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val openAiApiKey: StateFlow<String> = preferencesManager.openAiApiKeyFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val anthropicApiKey: StateFlow<String> = preferencesManager.anthropicApiKeyFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // Multi-key lists
    val openRouterApiKeys: StateFlow<List<String>> = preferencesManager.openRouterApiKeysFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    // Multi-key lists are changed only through addProviderApiKeys and removeProviderApiKey, which
    // write the stored preference that these flows mirror.
    val geminiApiKeys: StateFlow<List<String>> = preferencesManager.geminiApiKeysFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val openAiApiKeys: StateFlow<List<String>> = preferencesManager.openAiApiKeysFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val anthropicApiKeys: StateFlow<List<String>> = preferencesManager.anthropicApiKeysFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── custom AI endpoints ────────────────────────────────────────────────────
    val customAiEndpoints: StateFlow<List<CustomAiEndpoint>> = preferencesManager.customAiEndpointsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // An empty id means no endpoint is selected; switchAiProviderAndModel then edits the first
    // stored endpoint when it applies a model override.
    val activeCustomAiId: StateFlow<String> = preferencesManager.activeCustomAiIdFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // ── free AI ───────────────────────────────────────────────────────────────
    val freeAiUnlockExpiryMs: StateFlow<Long> = preferencesManager.freeAiUnlockExpiryMsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    // ── local AI ───────────────────────────────────────────────────────────────
    val customAiUrl: StateFlow<String> = preferencesManager.customAiUrlFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    // Custom endpoint URL, model and key default to empty strings until stored values load.
    val customAiModel: StateFlow<String> = preferencesManager.customAiModelFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val customAiKey: StateFlow<String> = preferencesManager.customAiKeyFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    // Local-runtime URL and model defaults hold only until the stored preferences arrive.
    val ollamaUrl: StateFlow<String> = preferencesManager.ollamaUrlFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "http://10.0.2.2:11434")
    val ollamaModel: StateFlow<String> = preferencesManager.ollamaModelFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "llama3.2")

    // Post-update integrity notice
    private val _postUpdateNotice = MutableStateFlow<String?>(null)
    // Set by checkAppUpdateAndIntegrity when the installed version differs from the stored one,
    // and cleared by dismissPostUpdateNotice.
    val postUpdateNotice: StateFlow<String?> = _postUpdateNotice.asStateFlow()
    // Mirrors the stored pre-update backup time; stays null until the preference loads or while no
    // such backup has been recorded.
    val preUpdateBackupTime: StateFlow<String?> = preferencesManager.preUpdateBackupTimeFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Integrated Source Control pipeline state controls
    val githubUsername: StateFlow<String> = preferencesManager.githubUsernameFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    // compileKotlinProjectToApk does not read this state; it reads githubTokenFlow.first()
    // directly when no custom token is passed, so it sees the stored value even right after
    // launch.
    val githubToken: StateFlow<String> = preferencesManager.githubTokenFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // GitHub account integration pipeline properties
    val gitHubUser: StateFlow<GitHubUser?> = gitHubAccountManager.currentUserFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    // pushFileToGitHub and pushMultipleFilesToGitHub read .value, so a push started before the
    // stored config loads signs with this default of enabled and blank author fields.
    val gitSigningConfig: StateFlow<GitSigningConfig> = gitHubAccountManager.signingConfigFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, GitSigningConfig(true, "", "", ""))

    /**
     * Starts as an empty string rather than null, so readers must treat "" as no selection.
     * An empty string means no active project. The Output fallback skips blank ids.
     * Internal rather than private, so code elsewhere in this module can write it directly.
     * Screens read the asStateFlow view below, which cannot be written through.
     */
    internal val _activeProjectId = MutableStateFlow<String>("")
    // Read at call time as the default projectId of pushFileToGitHub and by renameItem and
    // deleteItem to decide whether to resync Room.
    val activeProjectId: StateFlow<String> = _activeProjectId.asStateFlow()

    // Automatic update check state
    val updateRepo: StateFlow<String> = preferencesManager.updateRepoFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "example-owner/example-repo")
    // Update repo and landing URL flows mirror settings; checkForUpdates passes only its own
    // customLandingUrl argument, not this state.
    val updateLandingUrl: StateFlow<String> = preferencesManager.updateLandingUrlFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, PreferencesManager.DEFAULT_UPDATE_LANDING_URL)
    // Updated after every update check, successful or not, with a localized date-time string.
    val lastUpdateCheck: StateFlow<String?> = preferencesManager.lastUpdateCheckFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val autoCheckUpdates: StateFlow<Boolean> = preferencesManager.autoCheckUpdatesFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    // checkForUpdates compares a release tag against this value to decide whether a silent check
    // may show the banner.
    val dismissedUpdateTag: StateFlow<String?> = preferencesManager.dismissedUpdateTagFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // In-App Update State Flows
    /**
     * Null until an update check finds a release.
     * Null while no release is being offered.
     */
    private val _availableRelease = MutableStateFlow<GitHubRelease?>(null)
    // Set when a check finds an update that may be shown, cleared when a check finds none or when
    // the user dismisses the banner.
    val availableRelease: StateFlow<GitHubRelease?> = _availableRelease.asStateFlow()
    private val _isCheckingUpdate = MutableStateFlow(false)
    // True only while the update manager call is in flight; it is cleared before the result is
    // examined.
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()
    /** User-visible feedback about the most recent update check (e.g. "up to date", error). */
    private val _updateCheckStatus = MutableStateFlow<String?>(null)
    // Reset to null at the start of each check; silent checks only set it when showing a found
    // update.
    val updateCheckStatus: StateFlow<String?> = _updateCheckStatus.asStateFlow()

    private val _isCloningRepo = MutableStateFlow(false)
    // True from the first status message until the archive download returns, whether it succeeded
    // or failed.
    val isCloningRepo: StateFlow<Boolean> = _isCloningRepo.asStateFlow()

    private val _cloneStatusMessage = MutableStateFlow<String?>(null)
    // Progress text during a clone; set back to null together with isCloningRepo.
    val cloneStatusMessage: StateFlow<String?> = _cloneStatusMessage.asStateFlow()

    // ── AI chat state ──────────────────────────────────────────────────────────
    // AI Chat Messages State
    // AI Assistant/dev ui state flows
    internal val _aiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    // Each sendAiMessage appends a user message and an empty streaming assistant placeholder in
    // one assignment.
    val aiMessages: StateFlow<List<AiMessage>> = _aiMessages.asStateFlow()
    // Set true synchronously by sendAiMessage and false by cancelAiGeneration; other writers live
    // in the package's helper files.
    internal val _isAiGenerating = MutableStateFlow(false)
    val isAiGenerating: StateFlow<Boolean> = _isAiGenerating.asStateFlow()

    // AI Connection Test states
    // Connection Test results pipeline
    private val _aiTestResult = MutableStateFlow<Result<String>?>(null)
    // Null means no test has run or one is in progress; a Result holds the last test's outcome.
    val aiTestResult: StateFlow<Result<String>?> = _aiTestResult.asStateFlow()
    private val _isTestingConnection = MutableStateFlow(false)
    // Shared by testAiConnection and testCustomEndpoint, so both drive the same progress
    // indicator.
    val isTestingConnection: StateFlow<Boolean> = _isTestingConnection.asStateFlow()

    // Seeded from the preset list grouped by provider, so every provider with presets has a list
    // before any fetch. refreshModelsForProvider replaces one provider's entry only when a fetch
    // returns a non-empty list.
    private val _liveModelsByProvider = MutableStateFlow<Map<AiProvider, List<AiModel>>>(
        AiModel.PRESETS.groupBy { it.provider }
    )
    // switchAiProviderAndModel derives the known live model ids from this map and uses the
    // presence of live-fetched entries to skip another fetch.
    val liveModelsByProvider: StateFlow<Map<AiProvider, List<AiModel>>> = _liveModelsByProvider.asStateFlow()

    private val _isFetchingModels = MutableStateFlow(false)
    // True for the length of a refreshModelsForProvider call, including silent ones.
    val isFetchingModels: StateFlow<Boolean> = _isFetchingModels.asStateFlow()

    private val _modelFetchStatus = MutableStateFlow<String?>(null)
    // Silent refreshes leave this message untouched, so only user-started refreshes report counts
    // or errors.
    val modelFetchStatus: StateFlow<String?> = _modelFetchStatus.asStateFlow()

    // ── isolated output page ───────────────────────────────────────────────────
    // Output screen state
    // ---------- Code Output: runner pipeline ----------
    private val _selectedOutputProjectId = MutableStateFlow<String?>(null)
    // navigateTo(Screen.Output) uses this as its second choice after a preselected id, so
    // returning to the Output screen keeps the previous project.
    val selectedOutputProjectId: StateFlow<String?> = _selectedOutputProjectId.asStateFlow()

    // Null until selectOutputProject finishes detecting the profile; the terminal, installs,
    // scaffold, compile and AI debug functions all return early while it is null. It is refreshed
    // after commands and builds so newly produced APKs show up.
    internal val _outputProfile = MutableStateFlow<ProjectExecutionProfile?>(null)
    val outputProfile: StateFlow<ProjectExecutionProfile?> = _outputProfile.asStateFlow()

    // Build toolchain
    /**
     * Null until the toolchain is first probed, which selecting an output project or running a
     * command does.
     */
    private val _deviceToolchain = MutableStateFlow<DeviceToolchainInfo?>(null)
    // Refreshed by each terminal run, install and compile, because installs may change which
    // runtimes are available.
    val deviceToolchain: StateFlow<DeviceToolchainInfo?> = _deviceToolchain.asStateFlow()

    // Output state
    /** Command output log. */
    private val _outputLogs = MutableStateFlow<List<OutputLogEntry>>(emptyList())
    // Kept to the newest 600 entries by appendOutputLog; selectOutputProject replaces it with the
    // project's start-up lines.
    val outputLogs: StateFlow<List<OutputLogEntry>> = _outputLogs.asStateFlow()

    // Starts at the project root on selection; an empty string makes runTerminalCommand fall back
    // to the root.
    internal val _outputWorkingDir = MutableStateFlow("")
    val outputWorkingDir: StateFlow<String> = _outputWorkingDir.asStateFlow()

    private val _isOutputRunning = MutableStateFlow(false)
    // Set by runs, installs, scaffolding and compiles; stopOutputExecution only cancels
    // activeOutputJob while this is true.
    val isOutputRunning: StateFlow<Boolean> = _isOutputRunning.asStateFlow()

    /** Built APK artifact. */
    private val _builtApkFile = MutableStateFlow<File?>(null)
    /** Built APK file, null until one is available. */
    val builtApkFile: StateFlow<java.io.File?> = _builtApkFile.asStateFlow()

    /** Command input history. */
    private val _outputCommandHistory = MutableStateFlow<List<String>>(emptyList())
    /** Command history of the output console. */
    val outputCommandHistory: StateFlow<List<String>> = _outputCommandHistory.asStateFlow()

    // Target active root web preview entry point file path resolving
    /** File shown in the web preview. */
    private val _webPreviewFile = MutableStateFlow<File?>(null)
    // Set by the preview and run-web commands and cleared by closeWebPreview or by selecting
    // another project.
    val webPreviewFile: StateFlow<File?> = _webPreviewFile.asStateFlow()

    // Repo metadata of the selected output project
    internal val _outputProjectRepoMeta = MutableStateFlow<dev.sydenix.opencodex.data.local.ProjectRepoMetadata?>(null)
    /** Git metadata for the Output page selected project (independent of Files tab). */
    val outputProjectRepoMeta: StateFlow<dev.sydenix.opencodex.data.local.ProjectRepoMetadata?> = _outputProjectRepoMeta.asStateFlow()

    // Reset to empty on every project selection, so an output chat never carries over between
    // projects.
    internal val _outputAiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    /** Dedicated AI chat messages for the Output page — isolated from Files-tab AI chat. */
    val outputAiMessages: StateFlow<List<AiMessage>> = _outputAiMessages.asStateFlow()

    // Set synchronously by debugOutputWithAi and cleared by cancelOutputAiGeneration.
    internal val _isOutputAiGenerating = MutableStateFlow(false)
    val isOutputAiGenerating: StateFlow<Boolean> = _isOutputAiGenerating.asStateFlow()

    /** Describes the last command/action executed on the Output page. */
    internal val _lastOutputAction = MutableStateFlow<OutputLastAction?>(null)
    // Set to RunCommand or CompileApk when those start; debugOutputWithAi turns it into the action
    // description in its prompt.
    val lastOutputAction: StateFlow<OutputLastAction?> = _lastOutputAction.asStateFlow()

    // ── Auto tool-install recommendations ─────────────────────────────────────
    private val _activeRecommendation = MutableStateFlow<OutputRecommendation?>(null)
    // Set when OutputRecommendationEngine.analyzeFailure returns a recommendation for a finished
    // command; cleared on new commands, project changes and after a successful install.
    val activeRecommendation: StateFlow<OutputRecommendation?> = _activeRecommendation.asStateFlow()

    private val _showRecommendationPopup = MutableStateFlow(false)
    // Can be false while a recommendation is still held, which lets reopenRecommendationPopup
    // bring it back.
    val showRecommendationPopup: StateFlow<Boolean> = _showRecommendationPopup.asStateFlow()

    private val _isInstallingRecommendation = MutableStateFlow(false)
    // True only while installRecommendedPackagesAndRerun is installing, before any rerun starts.
    val isInstallingRecommendation: StateFlow<Boolean> = _isInstallingRecommendation.asStateFlow()

    // ── Python WASM runner ─────────────────────────────────────────────────────
    // WebAssembly & Python Runtime execution state
    /** Python WASM runner toggle; off by default. */
    private val _pythonWasmEnabled = MutableStateFlow(false)
    // Not persisted: every new ViewModel starts with it off. A successful WebAssembly package
    // install turns it on, after which Python commands go to the WebAssembly runner whenever no
    // native python is found.
    val pythonWasmEnabled: StateFlow<Boolean> = _pythonWasmEnabled.asStateFlow()

    // The three calls each launch their own coroutine and return at once, so the project list, the
    // version comparison and the optional update check run concurrently without waiting on one
    // another.
    init {
        loadProjects()
        checkAppUpdateAndIntegrity()
        // Silent check against the OpenCodex landing page once on launch; a newer
        // version is announced via the dismissible banner (never forced).
        checkAutoUpdatesOnLaunch()
    }

    // Returns the repository's observation flow without collecting it, so each caller collects it
    // in its own scope.
    fun getRoomFilesForProject(projectId: String): Flow<List<ProjectFileEntity>> =
        projectFileRepository.observeAllFiles(projectId)

    // Compares the stored version name and code with this build. A fresh install has a null name
    // and code 0, so it only stores the values; for example stored 1.2 / 5 against running 1.3 / 6
    // resyncs every project and shows the notice.
    private fun checkAppUpdateAndIntegrity() {
        viewModelScope.launch {
            val lastVer = preferencesManager.lastKnownVersionFlow.first()
            val lastCode = preferencesManager.lastKnownVersionCodeFlow.first()
            val currentVersion = BuildConfig.VERSION_NAME
            val currentCode = BuildConfig.VERSION_CODE

            // A code of 0 is treated as never stored, so only a positive stored code that differs
            // counts as an update.
            if ((lastVer != null && lastVer != currentVersion) || (lastCode > 0 && lastCode != currentCode)) {
                // App was updated since last launch: re-sync every project from disk
                val projs = localProjectManager.listProjects()
                // Projects are resynced one after another inside this coroutine, and the notice is
                // set only after all of them finish.
                projs.forEach { proj ->
                    projectFileRepository.syncDiskToRoom(proj.id, File(proj.rootPath))
                }
                // The notice text is built from the current build's name and code, not from the
                // stored ones.
                _postUpdateNotice.value = "OpenCodex updated to v$currentVersion (build $currentCode)! All your local projects, files, and settings are verified and preserved."
            }

            // Remember current version and code
            preferencesManager.setLastKnownVersion(currentVersion)
            // Both values are written on every launch, after any resync, so the next launch
            // compares against this build.
            preferencesManager.setLastKnownVersionCode(currentCode)
        }
    }

    /** Check for a newer version on launch when automatic update checks are enabled. */
    private fun checkAutoUpdatesOnLaunch() {
        // Reads the stored preference with first() rather than autoCheckUpdates.value, because at
        // launch that state may still hold its default.
        viewModelScope.launch {
            // When automatic checks are off the coroutine ends here and no request is made.
            val autoCheck = preferencesManager.autoCheckUpdatesFlow.first()
            if (autoCheck) {

                checkForUpdates(isSilent = true)
            }
        }
    }

    /**
     * Checks the OpenCodex landing page ([customLandingUrl] when given) for a newer
     * version than the one currently installed (versionName and versionCode).
     * Any explicit (non-silent) check clears a previous dismissal so the result is
     * always shown.
     */
    fun checkForUpdates(isSilent: Boolean = false, customLandingUrl: String? = null) {
        // Runs the check in viewModelScope and reports only through the update state flows, never
        // through a callback.
        viewModelScope.launch {
            val currentVersion = BuildConfig.VERSION_NAME
            // Clearing the status first means a stale message from an earlier check never shows
            // next to a new result.
            _isCheckingUpdate.value = true
            _updateCheckStatus.value = null

            val result = gitHubUpdateManager.checkForUpdates(
                currentVersion = currentVersion,
                landingPageUrl = customLandingUrl,
                currentVersionCode = BuildConfig.VERSION_CODE
            )
            // The spinner stops before the result is handled, on success and on failure alike.
            _isCheckingUpdate.value = false
            // The time of the last check is stored even when the check fails.
            preferencesManager.setLastUpdateCheck(DateFormat.getDateTimeInstance().format(Date()))

            result.fold(
                onSuccess = { release ->
                    // Respect a previous dismissal for THIS version only — but only
                    // for the automatic launch check. A manual check is the user asking
                    // "what's the latest?", so a dismissal must not hide the answer.
                    val dismissed = dismissedUpdateTag.value
                    if (release.isUpdateAvailable) {
                        // A manual check clears the stored dismissal so the banner can appear
                        // again for any version.
                        if (!isSilent) preferencesManager.setDismissedUpdateTag(null)
                        // Silent checks suppress only a tag equal to the dismissed one: with "2.0"
                        // dismissed, a silent check finding "2.0" shows nothing, while one finding
                        // "2.1" shows the banner.
                        if (!isSilent || release.tagName != dismissed) {
                            _availableRelease.value = release
                            // The build suffix is added only when the remote version code is
                            // positive, for example "... : 2.1 (build 42)".
                            _updateCheckStatus.value = "New version available on landing page: ${release.tagName}" +
                                if (release.remoteVersionCode > 0) " (build ${release.remoteVersionCode})" else ""
                        }
                    } else {
                        // Clearing the release here removes a banner left from an earlier check
                        // once the installed version is current.
                        _availableRelease.value = null
                        if (!isSilent) {
                            _updateCheckStatus.value = "You are running the latest version (v$currentVersion, build ${BuildConfig.VERSION_CODE})."
                        }
                    }
                },
                onFailure = { e ->
                    if (!isSilent) _updateCheckStatus.value = "Update check failed: ${e.message}"
                }
            )
        }
    }

    /** Dismiss the current update banner (persisted per version). */
    fun dismissReleaseUpdate() {
        // Does nothing without an offered release; otherwise it persists that tag and hides the
        // banner after the write.
        val rel = _availableRelease.value ?: return
        viewModelScope.launch {
            preferencesManager.setDismissedUpdateTag(rel.tagName)
            _availableRelease.value = null
        }
    }

    /**
     * Clones a GitHub repository directly into a new local project workspace and immediately opens it!
     */
    fun cloneGitHubRepository(
        repoUrlOrName: String,
        branch: String?,
        customProjectName: String?,
        token: String?,
        onComplete: (Result<Project>) -> Unit
    ) {
        // Parses the input, downloads and extracts into files/projects/<name>, links repo metadata
        // with a baseline, refreshes the list, opens the editor and only then reports success.
        // Invalid input and failed downloads are reported through onComplete without creating a
        // project.
        viewModelScope.launch {
            // A null parse result means neither an owner/repo pair nor a recognized URL; the
            // status flows are not touched in that case.
            val parsed = gitHubService.parseRepoInput(repoUrlOrName)
            if (parsed == null) {
                onComplete(Result.failure(IllegalArgumentException("Invalid GitHub repository format. Use 'owner/repo' or GitHub URL.")))
                return@launch
            }

            val (owner, repoName) = parsed
            // A blank or missing custom name falls back to the repository name.
            val projName = customProjectName?.trim()?.takeIf { it.isNotBlank() } ?: repoName

            _isCloningRepo.value = true
            _cloneStatusMessage.value = "Connecting to GitHub for $owner/$repoName..."

            // Resolve project workspace directory
            val filesDir = getApplication<Application>().filesDir
            val projectsDir = File(filesDir, "projects")
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, for example "My App!" becomes "My_App_".
            val sanitizedName = projName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            // The project id, display name and folder name all come from this sanitized directory
            // name.
            val targetDir = File(projectsDir, sanitizedName)

            _cloneStatusMessage.value = "Downloading repository archive..."
            val downloadRes = gitHubService.downloadAndExtractRepository(
                owner = owner,
                repo = repoName,
                branchOrRef = branch,
                targetDir = targetDir,
                customToken = token
            )

            // Progress state is cleared before the result is checked, so the spinner also stops on
            // failure.
            _isCloningRepo.value = false
            _cloneStatusMessage.value = null

            if (downloadRes.isFailure) {
                onComplete(Result.failure(downloadRes.exceptionOrNull() ?: Exception("Failed to clone repository")))
                return@launch
            }

            val extractedCount = downloadRes.getOrThrow()
            // A blank branch falls back to the repository's default branch, and to "main" when
            // that lookup fails.
            val repoBranch = branch?.takeIf { it.isNotBlank() } ?: run {
                val info = gitHubService.getRepositoryInfo(owner, repoName, token).getOrNull()
                info?.defaultBranch ?: "main"
            }

            // Create project locally
            val newProject = Project(
                id = targetDir.name,
                name = targetDir.name,
                rootPath = targetDir.absolutePath,
                lastModified = targetDir.lastModified(),
                fileCount = extractedCount
            )
            // Stores the owner/repo link, branch and a baseline for the new project id, which
            // later pushes and change collection rely on.
            projectRepoMetadataManager.saveRepoLinkAndBaseline(
                projectId = newProject.id,
                projectRoot = targetDir,
                ownerRepo = "$owner/$repoName",
                branch = repoBranch
            )

            // Trigger automatic refresh
            loadProjects()

            // Open the newly cloned project in the editor
            navigateTo(Screen.Editor(newProject))
            onComplete(Result.success(newProject))
        }
    }

    /**
     * Commits and pushes a single file update to a GitHub repository and records successful push state.
     */
    fun pushFileToGitHub(
        owner: String,
        repo: String,
        filePath: String,
        content: String,
        commitMessage: String,
        branch: String = "main",
        token: String? = null,
        projectId: String = _activeProjectId.value,
        onResult: (Result<GitHubCommitResult>) -> Unit
    ) {
        // Signs the message with the current signing config, pushes one file, and on success
        // records it in the project's repo metadata before calling onResult.
        viewModelScope.launch {
            // Read at launch time from the state flow, so a push started before the stored config
            // loads uses the default config.
            val signingConfig = gitSigningConfig.value
            val signedCommitMessage = gitHubAccountManager.signCommitMessage(commitMessage, signingConfig)
            val result = gitHubService.commitAndPushFile(
                owner = owner,
                repo = repo,
                filePath = filePath,
                content = content,
                commitMessage = signedCommitMessage,
                branch = branch,
                customToken = token
            )
            // Metadata is only recorded on success and for a non-blank project id; a failed push
            // leaves the baseline untouched.
            if (result.isSuccess && projectId.isNotBlank()) {
                projectRepoMetadataManager.recordPushSuccess(
                    projectId = projectId,
                    ownerRepo = "$owner/$repo",
                    branch = branch,
                    pushedFiles = listOf(filePath to content)
                )
                // The visible metadata is reloaded only when the pushed project is the one open in
                // the editor.
                if (projectId == _activeProjectId.value) {
                    _activeProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(projectId)
                }
            }
            onResult(result)
        }
    }

    // Same flow as pushFileToGitHub for several files: sign, push all, then record the file list
    // for the project on success.
    fun pushMultipleFilesToGitHub(
        owner: String,
        repo: String,
        files: List<Pair<String, String>>,
        commitMessage: String,
        branch: String,
        createBranchIfNotExists: Boolean,
        baseBranch: String,
        token: String?,
        projectId: String,
        onResult: (Result<List<GitHubCommitResult>>) -> Unit
    ) {
        viewModelScope.launch {
            // commitAndPushMultipleFiles receives its arguments by position, so their order here
            // must match its parameter list.
            val signedCommitMessage = gitHubAccountManager.signCommitMessage(commitMessage, gitSigningConfig.value)
            val result = gitHubService.commitAndPushMultipleFiles(
                owner,
                repo,
                files,
                signedCommitMessage,
                branch,
                createBranchIfNotExists,
                baseBranch,
                token
            )
            // Every pushed path and content pair is recorded so the next change collection
            // compares against what was pushed.
            if (result.isSuccess && projectId.isNotBlank()) {
                projectRepoMetadataManager.recordPushSuccess(projectId, "$owner/$repo", branch, files)
                if (projectId == _activeProjectId.value) {
                    _activeProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(projectId)
                }
            }
            onResult(result)
        }
    }

    /**
     * Collects the files of [project] for a project-wide GitHub push.
     */
    suspend fun collectFilesForManualGitHubPush(
        project: Project,
        openTabsByRelPath: Map<String, Pair<String, Boolean>>,
        gitChangedRelPaths: Set<String>
    ): ProjectGitHubFilesResult =
        projectRepoMetadataManager.collectProjectFilesForPush(
            projectId = project.id,
            projectRoot = project.rootDir,
            openTabsByRelPath = openTabsByRelPath,
            gitChangedRelPaths = gitChangedRelPaths
        )

    // Switches the screen first, then performs the loading that the destination needs; other
    // screens only change the current screen.
    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
        when (screen) {
            is Screen.Editor -> {
                // Opening a project in the editor makes it the active project, which renameItem,
                // deleteItem and pushes then read.
                _activeProjectId.value = screen.project.id
                // The expanded set is reset to the project root alone, so folders opened in
                // another project do not carry over.
                currentExpandedPaths.value = setOf(screen.project.rootPath)
                loadProjectFiles(screen.project.rootPath, currentExpandedPaths.value)
                // Syncs disk to Room in its own coroutine while the tree loads, so neither waits
                // for the other.
                syncDiskFilesToRoom(screen.project.id, screen.project.rootDir)
                viewModelScope.launch {
                    _activeProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(screen.project.id)
                }
            }
            is Screen.Output -> {
                // Reloads the project list and picks a project in this order: the preselected id,
                // the current output selection, the active editor project, then the first project.
                // Ids that no longer exist in the list are skipped.
                viewModelScope.launch {
                    val all = localProjectManager.listProjects()
                    _projects.value = all

                    // Preselected project first, then the current output selection, then the active project
                    val selected = screen.preselectedProjectId?.let { id -> all.firstOrNull { it.id == id } }
                        ?: _selectedOutputProjectId.value?.let { id -> all.firstOrNull { it.id == id } }
                        ?: _activeProjectId.value.takeIf { it.isNotBlank() }?.let { id -> all.firstOrNull { it.id == id } }
                        ?: all.firstOrNull()
                    // A project is fully reselected only when the choice changes or no profile
                    // exists, because selectOutputProject stops running processes and clears logs
                    // and chat; otherwise only the repo metadata is refreshed.
                    if (selected != null && (_selectedOutputProjectId.value != selected.id || _outputProfile.value == null)) {
                        selectOutputProject(selected)
                    } else if (selected != null) {
                        // Keeps repo metadata current when returning to the same project, for
                        // example after a push made from the editor.
                        _outputProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(selected.id)
                    }
                }
            }
            else -> {
            }
        }
    }

    // Returns before the list is loaded; callers that navigate right after it do not wait for the
    // new list.
    fun loadProjects() {

        viewModelScope.launch {
            _projects.value = localProjectManager.listProjects()
        }
    }

    // The created project is opened in the editor once the list refresh has been launched.
    fun createProject(name: String, template: String) {
        viewModelScope.launch {
            val project = localProjectManager.createProject(name, template)
            loadProjects()
            navigateTo(Screen.Editor(project))
        }
    }

    // On success the imported tree is synced into Room, the list is refreshed, the first imported
    // file is queued for opening and the editor is opened; any failure goes straight to
    // onComplete.
    fun importSafFolder(treeUri: Uri, onComplete: (Result<Project>) -> Unit) {
        viewModelScope.launch {
            val result = safWorkspaceImporter.importFolderFromTreeUri(treeUri)
            if (!result.isSuccess) {
                onComplete(Result.failure(result.exceptionOrNull() ?: IllegalStateException("Failed to import folder")))
                return@launch
            }
            val imported = result.getOrThrow()
            // Syncs before navigating, and navigateTo then starts another sync for the same
            // project.
            projectFileRepository.syncDiskToRoom(imported.project.id, imported.project.rootDir)
            loadProjects()
            // Only the first imported file is queued for opening
            _pendingFilesToOpen.value = imported.importedFiles.take(1).map { it.absolutePath }
            navigateTo(Screen.Editor(imported.project))
            onComplete(Result.success(imported.project))
        }
    }

    // Launches the same-named function, which takes the arguments in a different order: uris,
    // onComplete, targetProject, targetDirPath.
    fun importSafFiles(
        uris: List<Uri>,
        targetDirPath: String? = null,
        targetProject: Project? = null,
        onComplete: (Result<Pair<Project, List<File>>>) -> Unit
    ) {
        viewModelScope.launch {
            importSafFiles(uris, onComplete, targetProject, targetDirPath)
        }
    }

    // Called by the editor once it has opened the queued files, so they are not opened again.
    fun consumePendingFilesToOpen() { _pendingFilesToOpen.value = emptyList() }

    // The same name is used as the key for both the project folder and its metadata, matching
    // clones where the id equals the folder name.
    fun deleteProject(name: String) {
        viewModelScope.launch {
            localProjectManager.deleteProject(name)
            projectRepoMetadataManager.deleteMetadata(name)
            loadProjects()
        }
    }

    // ── File system operations ────────────────────────────────────────────────

    fun loadProjectFiles(rootPath: String, expandedPaths: Set<String> = currentExpandedPaths.value) {
        // The default expandedPaths is read when the call is made, and the flow is updated inside
        // the coroutine before the tree is built.
        viewModelScope.launch {
            currentExpandedPaths.value = expandedPaths
            _activeProjectFiles.value = localProjectManager.getProjectFileTree(rootPath, expandedPaths)
        }
    }

    // Only writes the file; it neither reloads the tree nor syncs Room.
    fun saveFile(path: String, content: String) {
        viewModelScope.launch {
            localProjectManager.writeFile(path, content)
        }
    }

    // Clamps the size to 10 to 26 before storing it, so 30 is saved as 26 and 8 as 10.
    fun updateEditorFontSize(sizeSp: Float) {
        viewModelScope.launch {
            preferencesManager.setEditorFontSize(sizeSp.coerceIn(10f, 26f))
        }
    }

    // Suspends on the caller's coroutine and returns the file text from the project manager.
    suspend fun readFileContent(path: String): String = localProjectManager.readFile(path)

    // Hands the work to CreateFileAction together with this ViewModel, inside viewModelScope.
    fun createFile(parentPath: String, fileName: String, projectRootPath: String) {
        viewModelScope.launch {
            CreateFileAction(parentPath, this@OpenCodexViewModel, fileName, projectRootPath).execute()
        }
    }

    fun createFolder(parentPath: String, folderName: String, projectRootPath: String) {
        viewModelScope.launch {
            CreateFolderAction(parentPath, this@OpenCodexViewModel, folderName, projectRootPath).execute()
        }

    }

    // After the rename the tree is rebuilt with the current expanded set, and Room is resynced
    // only when an active project id is set.
    fun renameItem(path: String, newName: String, projectRootPath: String) {
        viewModelScope.launch {
            localProjectManager.renameFileOrFolder(path, newName)
            loadProjectFiles(projectRootPath, currentExpandedPaths.value)
            val pid = _activeProjectId.value
            if (pid.isNotBlank()) {
                projectFileRepository.syncDiskToRoom(pid, File(projectRootPath))
            }
        }
    }

    // Only the deleted path itself is removed from the expanded set; entries for paths beneath it
    // remain in the set.
    fun deleteItem(path: String, projectRootPath: String) {
        viewModelScope.launch {
            localProjectManager.deleteFileOrFolder(path)
            // Removing the path before reloading means the tree is not built with a deleted folder
            // marked as expanded.
            currentExpandedPaths.value = currentExpandedPaths.value - path
            loadProjectFiles(projectRootPath, currentExpandedPaths.value)
            val pid = _activeProjectId.value
            if (pid.isNotBlank()) {
                projectFileRepository.syncDiskToRoom(pid, File(projectRootPath))
            }
        }
    }

    // Resolves a single-file AI patch target relative to the project root.
    // If the exact path exists, we use it directly. Otherwise, for a bare file
    // name, we walk the project tree (skipping heavy/build dirs) to find the one
    // file with the same *name*, so the patcher edits the real file in place.
    internal fun resolveTargetFile(projectRootPath: String, relativePath: String): File {
        // Backslashes become forward slashes, so "src\Main.kt" is looked up as "src/Main.kt".
        val cleanRel = relativePath.trim().trimStart(*charArrayOf()).replace('\\', '/')
        val rootDir = File(projectRootPath)
        val candidate = File(rootDir, cleanRel)
        // An existing file at the exact relative path always wins over a name search.
        if (candidate.exists()) return candidate

        // Only a bare file name triggers the search; a path containing a slash is returned as
        // given even when it does not exist.
        if (!cleanRel.contains('/')) {
            val skip = setOf("", ".gradle", "build", "node_modules", "__pycache__")
            // onEnter prunes any directory whose name is in the skip set, except the root itself,
            // and take(2) stops the walk once a second match is found.
            val matches = rootDir.walkTopDown()
                .onEnter { it == rootDir || it.name !in skip }
                .filter { it.isFile && it.name == cleanRel }
                .take(2)
                .toList()
            // For example "Main.kt" with only app/src/Main.kt present resolves to that file; with
            // two copies the name is ambiguous and the root-level path is returned.
            if (matches.size == 1) return matches.first()
        }
        // A missing path resolves under the root, where a new file would be created.
        return candidate
    }

    // Canonical paths resolve ".." segments and symlinks before comparison, so "root/../x" counts
    // as outside the root.
    private fun isWithinRoot(rootDir: File, file: File): Boolean {
        val root = rootDir.canonicalFile
        val target = file.canonicalFile
        // Kotlin's File.startsWith compares whole path components, so "/p/app" is not treated as
        // inside "/p/ap".
        return target == root || target.startsWith(root)
    }

    // Launches the same-named function, which takes relativePath, projectRootPath,
    // inMemoryCurrentContent, content and onApplied in that order; content and current content
    // swap places compared with this signature.
    fun applyAiFileChange(
        relativePath: String,
        content: String,
        projectRootPath: String,
        inMemoryCurrentContent: String? = null,
        onApplied: (PatchApplyResult) -> Unit
    ) {
        viewModelScope.launch {
            applyAiFileChange(relativePath, projectRootPath, inMemoryCurrentContent, content, onApplied)
        }
    }

    /**
     * For every file block the AI produced we resolve the *current* content with
     * this priority:
     *   1. an open editor tab (its in-memory state is the freshest source of truth),
     *   2. otherwise the file on disk,
     *   3. otherwise null (a brand-new file).
     * Every block is then merged through [AiCodePatcher.applyPatch]; if the patch
     * does not succeed, the block's new content is used as is. The results are
     * returned so the caller can apply every file to its tab in a single pass.
     */
    fun resolveAiFileChangesForPush(
        projectRootPath: String,
        fileBlocks: List<Pair<String, String>>,
        openTabsByRelPath: Map<String, String> = emptyMap()
    ): List<Pair<String, String>> {
        // Runs synchronously on the caller's thread and reads files from disk, so callers must not
        // call it where blocking I/O is a concern.
        val rootDir = File(projectRootPath)
        return fileBlocks.map { (relPath, newContent) ->
            val targetFile = resolveTargetFile(projectRootPath, relPath)
            // relativeTo throws when the target cannot be made relative to the root; the fallback
            // uses the normalized input path as the key.
            val relKey = runCatching {
                targetFile.relativeTo(rootDir).path.replace('\\', '/')
            }.getOrElse { relPath.trim().trimStart(*charArrayOf()).replace('\\', '/') }

            // 1) freshest source: an open tab; 2) disk; 3) null = new file.
            val currentContent = openTabsByRelPath[relKey]
                ?: if (isWithinRoot(rootDir, targetFile) && targetFile.exists() && targetFile.isFile) targetFile.readText() else null

            // Disk content is read only for files inside the root, so a block like "../x.txt"
            // starts from null unless an open tab provides it. A null current content makes the
            // block a new file.
            val patch = AiCodePatcher.applyPatch(currentContent, newContent, relKey)
            // When the merge fails, the block's text is taken as the complete new content.
            val resolved = if (patch.success) patch.mergedContent else newContent
            relKey to resolved
        }
    }

    // Fire-and-forget wrapper used by navigateTo; callers get no signal when the sync finishes.
    fun syncDiskFilesToRoom(projectId: String, rootDir: File) {
        viewModelScope.launch {
            projectFileRepository.syncDiskToRoom(projectId, rootDir)
        }
    }

    // ── File Operations ──

    fun createFileInRoom(
        projectId: String,
        projectRoot: File,
        parentDir: File,
        fileName: String,
        templateContent: String,
        onResult: (Result<ProjectFileEntity>) -> Unit = {}
    ) {
        // After the repository creates the file, the root and the parent directory are added to
        // the expanded set so the new entry is visible in the rebuilt tree.
        viewModelScope.launch {
            val result = projectFileRepository.createFile(
                projectId, projectRoot, parentDir, fileName, templateContent
            )
            // Adding paths already in the set has no effect, since the set keeps each path once.
            currentExpandedPaths.value = currentExpandedPaths.value + projectRoot.absolutePath + parentDir.absolutePath
            loadProjectFiles(projectRoot.absolutePath, currentExpandedPaths.value)
            onResult(result)
        }
    }

    fun createDirectoryInRoom(
        projectId: String,
        projectRoot: File,
        parentDir: File,
        dirName: String,
        onResult: (Result<ProjectFileEntity>) -> Unit = {}
    ) {
        viewModelScope.launch {
            val result = projectFileRepository.createDirectory(
                projectId, projectRoot, parentDir, dirName
            )
            currentExpandedPaths.value = currentExpandedPaths.value + projectRoot.absolutePath + parentDir.absolutePath
            loadProjectFiles(projectRoot.absolutePath, currentExpandedPaths.value)
            onResult(result)
        }
    }

    // Deletes through the repository and rebuilds the tree with the expanded set unchanged.
    fun deleteFileInRoom(
        entity: ProjectFileEntity,
        projectRootPath: String,
        onResult: (Result<Unit>) -> Unit = {}
    ) {
        viewModelScope.launch {
            val result = projectFileRepository.deleteFile(entity)
            loadProjectFiles(projectRootPath, currentExpandedPaths.value)
            onResult(result)
        }
    }

    // ── GitHub Account & Signing ──

    fun signInGitHub(token: String, onResult: (Result<GitHubUser>) -> Unit) {
        // The sign-in result is passed through unchanged to onResult.
        viewModelScope.launch {
            onResult(gitHubAccountManager.signInWithToken(token))
        }
    }

    // Clears the account through the manager; gitHubUser updates through its mirrored flow.
    fun signOutGitHub() {
        viewModelScope.launch {
            gitHubAccountManager.signOut()
        }
    }

    // The new config reaches gitSigningConfig through the manager's flow, so pushes started right
    // after this may still sign with the previous config.
    fun updateGitSigning(enabled: Boolean, authorName: String, authorEmail: String, signingKeyId: String) {
        viewModelScope.launch {
            gitHubAccountManager.updateSigningConfig(enabled, authorName, authorEmail, signingKeyId)
        }
    }

    // Creates an automatic backup tagged with the release tag, or "update" when none is offered,
    // then asks the update manager to open the link. viewModelScope runs on the main dispatcher,
    // so the Toast calls happen on the main thread.
    fun prepareUpdateDownload(downloadUrl: String, context: Context) {
        viewModelScope.launch {
            val tag = _availableRelease.value?.tagName ?: "update"
            // Back up the workspace before handing the download to the browser
            val backupResult = workspaceBackupManager.createAutoPreUpdateBackup(tag)
            // The link is opened even when the backup failed; the backup result only decides which
            // message is shown.
            val launched = gitHubUpdateManager.launchUpdateDownload(context, downloadUrl)
            // A failed launch always shows an error; a successful launch shows a message only when
            // the backup also succeeded.
            if (!launched) {
                Toast.makeText(context, "Unable to open download link in browser.", Toast.LENGTH_LONG).show()
            } else if (backupResult.isSuccess) {
                Toast.makeText(
                    context,
                    "Auto-backup saved! Downloading APK from landing page...",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // Reloads the project list only after a successful restore, then passes the result on.
    fun restorePreUpdateBackup(onResult: (Result<BackupRestoreSummary>) -> Unit) {
        viewModelScope.launch {
            val result = workspaceBackupManager.restorePreUpdateBackup()
            if (result.isSuccess) {
                loadProjects()
            }
            onResult(result)
        }
    }

    fun dismissPostUpdateNotice() {
        _postUpdateNotice.value = null
    }

    // Returns the exported backup file through onResult.
    fun exportWorkspaceBackup(onResult: (Result<File>) -> Unit) {
        viewModelScope.launch {
            onResult(workspaceBackupManager.exportBackup())
        }
    }

    // Opens the destination through the content resolver and writes the backup into it; every
    // failure, including a null stream, is passed to onResult as a failure.
    fun exportWorkspaceBackupToUri(uri: Uri, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                // openOutputStream can return null, which is turned into an exception so the catch
                // below reports it.
                val outputStream = getApplication<Application>().contentResolver.openOutputStream(uri)
                    ?: throw IllegalStateException("Cannot open destination file for writing")
                // use closes the stream whether or not the export throws.
                val result = outputStream.use { stream ->
                    workspaceBackupManager.exportBackupToStream(stream)
                }
                onResult(result)
            } catch (e: Exception) {
                // Any failure while opening or writing is reported to the caller
                onResult(Result.failure(e))
            }
        }
    }

    // Takes ownership of inputStream: it is closed in the finally block, so callers must not reuse
    // it.
    fun restoreWorkspaceBackup(inputStream: InputStream, onResult: (Result<BackupRestoreSummary>) -> Unit) {
        viewModelScope.launch {
            try {
                val result = workspaceBackupManager.restoreBackup(inputStream)
                if (result.isSuccess) {
                    loadProjects()
                }
                onResult(result)
            } finally {
                // A close error after a restore does not replace the result already sent to
                // onResult.
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    // Closing errors are ignored
                }
            }
        }
    }

    // Both messages are appended synchronously, before any network work, so the UI shows the
    // prompt and an empty streaming reply at once. The send then runs in a new job that replaces
    // any running one.
    fun sendAiMessage(
        prompt: String,
        currentFileName: String?,
        currentFileLanguage: String?,
        currentFileContent: String?,
        selectedSnippet: String?,
        repoScopeActive: Boolean = false,
        projectRootPath: String? = null
    ) {
        // The user message records the attached snippet, file name and repo-scope flag so the chat
        // can display them.
        val userMessage = AiMessage(
            id = UUID.randomUUID().toString(),
            role = MessageRole.USER,
            content = prompt,
            attachedCodeSnippet = selectedSnippet,
            attachedFileName = currentFileName,
            repoScopeActive = repoScopeActive
        )
        // This id is passed to the sender so streamed text is written into the placeholder with
        // the same id.
        val assistantMessageId = UUID.randomUUID().toString()
        // Placeholder reply that is filled in while the response streams
        val assistantMessage = AiMessage(
            id = assistantMessageId,
            role = MessageRole.ASSISTANT,
            content = "",
            isStreaming = true,
            repoScopeActive = repoScopeActive
        )
        // One assignment adds both messages, so observers never see the user message without its
        // reply placeholder.
        _aiMessages.value = _aiMessages.value + userMessage + assistantMessage
        _isAiGenerating.value = true
        // Cancelling first means only one chat request streams at a time.
        activeAiJob?.cancel()
        activeAiJob = viewModelScope.launch {
            AiMessageSender(
                repoScopeActive,
                projectRootPath,
                this@OpenCodexViewModel,
                prompt,
                currentFileName,
                currentFileLanguage,
                currentFileContent,
                selectedSnippet,
                assistantMessageId
            ).send()
        }
    }

    // Cancels the job and marks every still-streaming message finished, keeping any text already
    // received.
    fun cancelAiGeneration() {
        activeAiJob?.cancel()
        _isAiGenerating.value = false
        // Unfinished replies are kept with their partial text rather than removed.
        _aiMessages.value = _aiMessages.value.map { msg ->
            if (msg.isStreaming) msg.copy(isStreaming = false) else msg
        }
    }

    // Empties the message list only; a running request's job is not cancelled here.
    fun clearAiChat() {
        _aiMessages.value = emptyList()
    }

    // Stores the test result for the settings screen, and on success refreshes that provider's
    // model list silently.
    fun testAiConnection(
        provider: AiProvider,
        apiKey: String,
        customUrl: String? = null,
        model: String? = null
    ) {
        viewModelScope.launch {
            _isTestingConnection.value = true
            _aiTestResult.value = null
            val res = aiRepository.testConnection(
                provider = provider,
                apiKey = apiKey,
                customBaseUrl = customUrl,
                customModel = model
            )
            _aiTestResult.value = res
            _isTestingConnection.value = false

            // A successful key test is what makes a live model list worth fetching, so the refresh
            // runs only then.
            if (res.isSuccess) {
                refreshModelsForProvider(provider, silent = true)
            }
        }
    }

    // Fetches the provider's models and replaces its list only when the result is non-empty, so an
    // empty result keeps the presets. Silent refreshes change neither the status text nor the
    // existing error message.
    fun refreshModelsForProvider(provider: AiProvider, silent: Boolean = false) {
        viewModelScope.launch {
            _isFetchingModels.value = true
            // Only a visible refresh clears the old status, so a silent refresh leaves an earlier
            // message in place.
            if (!silent) {
                _modelFetchStatus.value = null
            }
            val res = aiRepository.fetchAvailableModels(provider)
            if (res.isSuccess) {
                val models = res.getOrThrow()
                // An empty successful result keeps whatever list the provider already has.
                if (models.isNotEmpty()) {
                    val currentMap = _liveModelsByProvider.value.toMutableMap()
                    currentMap[provider] = models
                    _liveModelsByProvider.value = currentMap
                }
                if (!silent) {
                    // For example 40 models with 12 live-fetched give "Loaded 40 models (12 live
                    // from API)"; with none live-fetched the curated-list message is shown.
                    val liveCount = models.count { it.isLiveFetched }
                    _modelFetchStatus.value = if (liveCount > 0) {
                        "Loaded ${models.size} models ($liveCount live from API)"
                    } else {
                        "Showing ${models.size} curated models (add API key to fetch live account models)"
                    }
                }
            } else if (!silent) {
                val e = res.exceptionOrNull()
                _modelFetchStatus.value = "Model fetch failed: ${e?.message}"
            }
            _isFetchingModels.value = false
        }
    }

    // For the custom provider, first selects the requested endpoint and applies the model to it,
    // then switches provider and model, then fetches live models unless some were already fetched
    // live or the provider is the free one.
    fun switchAiProviderAndModel(
        provider: AiProvider,
        modelId: String? = null,
        customEndpointId: String? = null
    ) {
        viewModelScope.launch {
            // Known ids come from the list held before the switch and are passed so the
            // preferences layer can check the requested model against them.
            val knownLiveIds = _liveModelsByProvider.value[provider]?.map { it.id }?.toSet() ?: emptySet()
            
            // Handle custom endpoint switching and its current model override
            if (provider == AiProvider.CUSTOM) {
                // A blank endpoint id counts as none, so the stored active endpoint stays
                // selected.
                val targetEpId = customEndpointId?.takeIf { it.isNotBlank() }
                if (targetEpId != null) {
                    preferencesManager.setActiveCustomAiId(targetEpId)
                }
                
                // The model id is trimmed and stored on the endpoint only when it differs, so
                // repeating the same choice writes nothing.
                if (!modelId.isNullOrBlank()) {
                    val endpoints = preferencesManager.customAiEndpointsFlow.first()
                    val activeId = targetEpId ?: preferencesManager.activeCustomAiIdFlow.first()
                    // Falls back to the first stored endpoint when no id matches; with no
                    // endpoints at all no override is written.
                    val activeEp = endpoints.find { it.id == activeId } ?: endpoints.firstOrNull()
                    if (activeEp != null && activeEp.model != modelId.trim()) {
                        preferencesManager.upsertCustomAiEndpoint(activeEp.copy(model = modelId.trim()), true)
                    }
                }
            }
            
            // Runs after the endpoint changes, so the provider switch sees the updated endpoint.
            preferencesManager.switchProviderAndModel(
                provider = provider,
                explicitModel = modelId,
                knownLiveIds = knownLiveIds
            )
            
            // Fetch live models for the new provider unless some were already fetched live
            val existingModels = _liveModelsByProvider.value[provider] ?: emptyList()
            val isFetchedAlready = existingModels.any { it.isLiveFetched }
            // Skipping the fetch when live models exist avoids a request on every switch back to a
            // provider.
            if (!isFetchedAlready && provider != AiProvider.OPENCODEX_FREE) {
                refreshModelsForProvider(provider, silent = true)
            }
        }
    }

    // Parsing of the raw input is left to PreferencesManager; a silent refresh follows so new keys
    // can fetch live models.
    fun addProviderApiKeys(provider: AiProvider, rawInput: String) {
        viewModelScope.launch {
            preferencesManager.addProviderApiKeys(provider, rawInput)
            refreshModelsForProvider(provider, silent = true)
        }
    }

    // Removes one key without refreshing the model list.
    fun removeProviderApiKey(provider: AiProvider, key: String) {
        viewModelScope.launch {
            preferencesManager.removeProviderApiKey(provider, key)
        }
    }

    // When the endpoint becomes active, the provider switches to custom with the endpoint's model
    // and its models are refreshed silently.
    fun saveCustomAiEndpoint(endpoint: CustomAiEndpoint, setActive: Boolean = true) {
        viewModelScope.launch {
            preferencesManager.upsertCustomAiEndpoint(endpoint, setActive)
            if (setActive) {
                preferencesManager.switchProviderAndModel(AiProvider.CUSTOM, endpoint.model)
                refreshModelsForProvider(AiProvider.CUSTOM, silent = true)
            }
        }
    }

    // Deletes the stored endpoint without changing the provider or the active id.
    fun deleteCustomAiEndpoint(id: String) {
        viewModelScope.launch {
            preferencesManager.deleteCustomAiEndpoint(id)
        }
    }

    // Switches to the custom provider without an explicit model, leaving the choice of model to
    // switchProviderAndModel.
    fun selectCustomAiEndpoint(id: String) {
        viewModelScope.launch {
            preferencesManager.setActiveCustomAiId(id)
            preferencesManager.switchProviderAndModel(AiProvider.CUSTOM)
            refreshModelsForProvider(AiProvider.CUSTOM, silent = true)
        }
    }

    // Shares the test state flows with testAiConnection, but a successful test does not refresh
    // the model list.
    fun testCustomAiEndpoint(endpoint: CustomAiEndpoint) {
        viewModelScope.launch {
            _isTestingConnection.value = true
            _aiTestResult.value = null
            _aiTestResult.value = aiRepository.testCustomEndpoint(endpoint)
            _isTestingConnection.value = false
        }
    }

    // Grants the free unlock and, only when asked, also switches to the free provider.
    fun grantFreeAi24HourUnlock(switchToFreeAi: Boolean = false) {
        viewModelScope.launch {
            preferencesManager.grantFreeAi24HourAccess()
            if (switchToFreeAi) {
                preferencesManager.switchProviderAndModel(AiProvider.OPENCODEX_FREE)
            }
        }
    }

    // Switches provider without granting access; the expiry is only changed by
    // grantFreeAi24HourUnlock.
    fun switchToFreeAiProvider() {
        viewModelScope.launch {
            preferencesManager.switchProviderAndModel(AiProvider.OPENCODEX_FREE)
        }
    }

    // Snippet changes reach the UI through the snippets flow exposed by the manager.
    fun addSnippet(prefix: String, body: String, description: String, language: String) {
        viewModelScope.launch {
            snippetManager.addSnippet(prefix, body, description, language)
        }
    }

    fun deleteSnippet(id: String) {
        viewModelScope.launch {
            snippetManager.deleteSnippet(id)
        }
    }

    // Stops any run and AI request, clears per-project output state, then probes the toolchain,
    // detects the profile, loads the APK and repo metadata, and finally replaces the log with
    // start-up lines.
    fun selectOutputProject(project: Project) {
        viewModelScope.launch {
            // Cancel ongoing runs or AI background jobs when switching projects
            stopOutputExecution()
            // Cancelling the AI request before clearing the chat prevents a stale reply from
            // streaming into the new project's chat.
            cancelOutputAiGeneration()
            
            // The chat, last action and recommendation are cleared before the profile is rebuilt,
            // so nothing from the previous project is shown with the new one.
            _outputAiMessages.value = emptyList()
            _lastOutputAction.value = null
            _activeRecommendation.value = null
            _showRecommendationPopup.value = false

            _selectedOutputProjectId.value = project.id
            _outputWorkingDir.value = project.rootPath
            _webPreviewFile.value = null

            // The probe result is reused below to build the start-up status line.
            val tc = ProjectExecutionEngine.probeDeviceToolchain()
            _deviceToolchain.value = tc

            // The APK, metadata and log lines below all depend on this newly detected profile.
            val profile = ProjectExecutionEngine.detectProjectProfile(project.id, project.name, project.rootDir)
            _outputProfile.value = profile

            // Load existing APK file if present
            _builtApkFile.value = profile.existingApks.firstOrNull()

            // Load repository metadata for this project
            _outputProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(project.id)

            // A profile with no detected languages is labelled "Plain Workspace".
            val langsLabel = profile.detectedLanguages.ifEmpty { listOf("Plain Workspace") }.joinToString(", ")
            val initLogs = mutableListOf<OutputLogEntry>()
            initLogs.add(OutputLogEntry(tag = "PROJECT", message = "Selected '${project.name}' (${profile.stack.label}) • Stack: $langsLabel • ${profile.totalFileCount} files", level = LogLevel.STEP))

            // The status line picks the first case that holds: wrapper plus a found java path,
            // then a full local Gradle toolchain, then the on-device/cloud notice.
            if (profile.isKotlinApkMode) {
                val status = if (profile.hasGradleWrapper && tc.javaPath != null) {
                    "Local Gradle wrapper + JDK ready (${tc.javaPath})"
                } else if (tc.canCompileLocalGradleApk) {
                    "Local Gradle + JDK ready (${tc.gradlePath})"
                } else {
                    "On-device Android SDK/JDK not installed; local source validator & GitHub Actions Cloud APK Compiler ready."
                }
                initLogs.add(OutputLogEntry(tag = "APK-MODE", message = status, level = LogLevel.INFO))

                if (profile.existingApks.isNotEmpty()) {
                    val apk = profile.existingApks.first()
                    // Size uses integer division by 1024, so 1,536,000 bytes show as 1500 KB.
                    initLogs.add(OutputLogEntry(tag = "APK", message = "Found built APK: ${apk.name} (${apk.length() / 1024} KB)", level = LogLevel.SUCCESS))
                }
            } else {
                // Keeps the tags whose second element is true and joins their first elements; when
                // none are true it shows "sh".
                val runtimes = tc.summaryTags().filter { it.second }.joinToString(", ") { it.first }
                initLogs.add(OutputLogEntry(tag = "TERMINAL", message = "Interactive terminal initialized in ${project.rootPath}. Ready runtimes: ${runtimes.ifBlank { "sh" }}", level = LogLevel.INFO))
            }
            // Assigning the new list replaces anything logged during the stop above, including the
            // stop message.
            _outputLogs.value = initLogs
        }
    }

    // Copies the list, appends one entry and keeps only the newest 600, so a 601st entry drops the
    // oldest.
    fun appendOutputLog(tag: String, message: String, level: LogLevel = LogLevel.INFO) {
        val current = _outputLogs.value.toMutableList()
        current.add(OutputLogEntry(tag = tag, message = message, level = level))
        // takeLast keeps the tail, so the newest entries always survive the cap.
        _outputLogs.value = current.takeLast(600)
    }

    fun clearOutputLogs() {
        _outputLogs.value = emptyList()
    }

    fun closeWebPreview() {
        _webPreviewFile.value = null
    }

    // Always asks the engine to stop its active process, but cancels the job and logs the stop
    // only while a run is marked active.
    fun stopOutputExecution() {
        // Called even when nothing is marked running, so a process outside a tracked job is
        // stopped too.
        ProjectExecutionEngine.stopActiveProcess()
        if (_isOutputRunning.value) {
            activeOutputJob?.cancel()
            activeOutputJob = null
            _isOutputRunning.value = false
            appendOutputLog("STOP", "Execution interrupted by user.", LogLevel.WARN)
        }
    }

    // Handles clear commands and web previews inline; every other command runs as a background job
    // that may pick a venv interpreter or the WebAssembly runner, refreshes the profile and may
    // raise an install recommendation.
    fun runTerminalCommand(rawCommand: String) {
        val command = rawCommand.trim()
        if (command.isEmpty()) return

        // Handle clear locally
        if (command.equals("clear", ignoreCase = true) || command.equals("cls", ignoreCase = true)) {
            clearOutputLogs()
            return
        }

        // Without a selected project nothing runs, and the command is not added to history or the
        // log.
        val profile = _outputProfile.value ?: return
        val root = File(profile.rootPath)
        // A blank working directory falls back to the project root.
        val workingDir =
            _outputWorkingDir.value
                .takeIf { it.isNotBlank() }
                ?.let { File(it) }
                ?: root

        // Recorded before the command runs, so debugOutputWithAi describes this command even while
        // it is still running.
        _lastOutputAction.value = OutputLastAction.RunCommand(command)
        _activeRecommendation.value = null
        _showRecommendationPopup.value = false
        // distinct keeps each command's first occurrence, so ["ls","pwd"] plus "ls" stays
        // ["ls","pwd"]; at most the last 30 are kept.
        _outputCommandHistory.value = (_outputCommandHistory.value + command)
            .distinct()
            .takeLast(30)

        // Log command in terminal
        appendOutputLog(tag = "$", message = command, level = LogLevel.COMMAND)

        // Handle web preview command
        if (command.startsWith("preview", ignoreCase = true) || command.startsWith("run-web", ignoreCase = true)) {
            // Takes everything after the first space as the file name, so "preview docs/a.html"
            // targets "docs/a.html" and a bare "preview" searches for a file.
            val fileName = command.substringAfter(" ", "").trim()
            val targetHtml = if (fileName.isNotBlank()) {
                // check inside working dir, then root
                val subFile = File(workingDir, fileName)
                // The working-directory file is used only if it exists; otherwise the root path is
                // used and checked below.
                if (subFile.exists() && subFile.isFile) subFile else File(root, fileName)
            } else {
                // First search root index.html, then general html files
                val rootIndex = File(root, "index.html").takeIf { it.exists() }
                // Without root index.html, the first HTML file met in walkTopDown order is used.
                rootIndex ?: root.walkTopDown().firstOrNull {
                    it.isFile && it.extension.equals("html", ignoreCase = true)
                }
            }
            // Both a missing root-relative path and no HTML at all end up in the error branch.
            if (targetHtml != null && targetHtml.exists()) {
                appendOutputLog(
                    tag = "WEB",
                    message = "Launching Built-in Web Console for ${targetHtml.relativeToOrSelf(root).path}...",
                    level = LogLevel.STEP
                )
                _webPreviewFile.value = targetHtml
            } else {
                appendOutputLog(
                    tag = "WEB",
                    message = "No HTML file found to preview in ${root.name}.",
                    level = LogLevel.STDERR
                )
            }
            // Previews return without starting a job, so isOutputRunning is not changed.
            return
        }

        // All other commands run as a background job, replacing any running one
        activeOutputJob?.cancel()
        // Stored in activeOutputJob, so stopOutputExecution and the next command or build can
        // cancel it.
        activeOutputJob = viewModelScope.launch {
            _isOutputRunning.value = true
            val runLogs = mutableListOf<OutputLogEntry>()
            // The probe happens before the try, so the toolchain is current for both the routing
            // decision and the recommendation analysis.
            val toolchain = ProjectExecutionEngine.probeDeviceToolchain()
            try {
                _deviceToolchain.value = toolchain
                // Swap python3 command to project absolute venv python if venv exists!
                val venvPythonFile = File(root, ".venv/bin/python")
                // With an executable .venv/bin/python, "python3 main.py" becomes the quoted
                // absolute venv interpreter followed by "main.py", and a bare "python" becomes the
                // unquoted path. Other commands pass through unchanged.
                val resolvedCommand = if (venvPythonFile.exists() && venvPythonFile.canExecute()) {
                    val isPython3 = command == "python3" || command.startsWith("python3 ")
                    val isPython = command == "python" || command.startsWith("python ")
                    if (isPython3 || isPython) {
                        val suffix = command.substringAfter(" ", "").trim()
                        val venvPath = venvPythonFile.absolutePath
                        if (suffix.isBlank()) venvPath else "\"$venvPath\" $suffix"
                    } else {
                        command
                    }
                } else {
                    command
                }
                // The WebAssembly runner is chosen only when it is enabled, no native python is
                // found and the original command is a Python command; it receives the command
                // before any venv rewrite.
                val exitCode = if (_pythonWasmEnabled.value &&
                    toolchain.pythonPath == null &&
                    OutputRecommendationEngine.isPythonCommand(command)
                ) {
                    // Each runner message is kept in runLogs for the failure analysis and also
                    // shown in the output log.
                    pythonWasmRunner.executePythonCommand(
                        rawCommand = command,
                        workingDir = workingDir,
                        projectRoot = root
                    ) { tag, message, level ->
                        runLogs.add(
                            OutputLogEntry(
                                tag = tag,
                                message = message,
                                level = level
                            )
                        )
                        appendOutputLog(tag, message, level)
                    }
                } else {
                    // Native runs forward log entries through appendTerminalLogEntry with runLogs,
                    // and working-directory changes through updateOutputWorkingDir.
                    ProjectExecutionEngine.executeShellCommand(
                        rawCommand = resolvedCommand,
                        workingDir = workingDir,
                        projectRoot = root,
                        toolchain = toolchain,
                        onLog = { entry: OutputLogEntry ->
                            appendTerminalLogEntry(runLogs, entry)
                        },
                        onWorkingDirChanged = { dir: File ->
                            updateOutputWorkingDir(dir)
                        }
                    )
                }

                // Refresh the project profile and check the run for a recommendation
                val refreshedProfile = ProjectExecutionEngine.detectProjectProfile(
                    projectId = profile.projectId,
                    projectName = profile.projectName,
                    projectDir = root
                )
                // The profile is rebuilt after every command, because a command may have created
                // files or built an APK.
                _outputProfile.value = refreshedProfile
                val apks = refreshedProfile.existingApks
                // A run that produces no APK leaves any previously found APK in place.
                if (apks.isNotEmpty()) {
                    _builtApkFile.value = apks.first()
                }
                // analyzeFailure receives the exit code, this run's logs, the refreshed profile,
                // the toolchain and the WebAssembly flag; a non-null result opens the popup and is
                // logged.
                val recommendation = OutputRecommendationEngine.analyzeFailure(
                    command,
                    exitCode,
                    refreshedProfile,
                    runLogs,
                    toolchain,
                    _pythonWasmEnabled.value
                )
                if (recommendation != null) {
                    _activeRecommendation.value = recommendation
                    _showRecommendationPopup.value = true
                    appendOutputLog(
                        "RECOMMEND",
                        "OpenCodex Recommended: ${recommendation.title} (${recommendation.packagesToInstall.joinToString(", ")})",
                        LogLevel.WARN
                    )
                }
            } finally {
                // Runs on cancellation too, so a stopped or replaced command never leaves the
                // running flag set.
                _isOutputRunning.value = false
            }
        }
    }

    // Hides the popup; the recommendation stays available for reopenRecommendationPopup unless
    // clearCompletely is set.
    fun dismissRecommendationPopup(clearCompletely: Boolean = false) {
        _showRecommendationPopup.value = false
        if (clearCompletely) {
            _activeRecommendation.value = null
        }
    }

    // Reopening needs a recommendation still held; otherwise nothing happens.
    fun reopenRecommendationPopup() {
        if (_activeRecommendation.value != null) {
            _showRecommendationPopup.value = true
        }
    }

    // Quotes a single argument for POSIX shell so it is passed through as one literal word
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    // Installs the active recommendation's packages and reruns the failed command on success
    fun installRecommendedPackagesAndRerun() {
        // Needs both a held recommendation and a selected project; otherwise it returns without
        // closing the popup.
        val rec = _activeRecommendation.value ?: return
        val profile = _outputProfile.value ?: return
        val projectRoot = File(profile.rootPath)

        // Close the popup before installing
        _showRecommendationPopup.value = false

        // Replaces any running command or build, so the install is the only tracked output job.
        activeOutputJob?.cancel()
        activeOutputJob = viewModelScope.launch {
            _isInstallingRecommendation.value = true
            _isOutputRunning.value = true
            var success = false

            try {
                appendOutputLog("RECOMMEND", "Installing recommended packages: ${rec.packagesToInstall.joinToString(", ")}...", LogLevel.STEP)

                val currentToolchain = ProjectExecutionEngine.probeDeviceToolchain()
                _deviceToolchain.value = currentToolchain

                // The recommendation kind decides the installer; success stays false unless a
                // branch sets it.
                when (rec.kind) {
                    RecommendationKind.PYTHON_RUNTIME_AND_PACKAGES -> {
                        val pkgBinary = ProjectExecutionEngine.findExecutable("pkg")
                        // The pkg route is taken only when a pkg executable is found and the
                        // recommendation does not ask for the WebAssembly fallback.
                        if (pkgBinary != null && !rec.usesWasmFallback) {
                            // Termux environment detected! Use native Termux package manager "pkg"
                            val installCmd = buildString {
                                append("pkg install -y python")
                                // Interpreter and pip names are dropped from the pip list, so
                                // [python, requests] becomes "pkg install -y python && pip install
                                // 'requests'".
                                val extraPkgs = rec.packagesToInstall.filter { it != "python" && it != "python3" && it != "pip" && it != "pip3" }
                                if (extraPkgs.isNotEmpty()) {
                                    append(" && pip install ${extraPkgs.joinToString(" ") { shellQuote(it) }}")
                                }
                            }
                            val exitCode = ProjectExecutionEngine.executeShellCommand(
                                rawCommand = installCmd,
                                workingDir = projectRoot,
                                projectRoot = projectRoot,
                                toolchain = currentToolchain,
                                onLog = PkgInstallLogForwarder(this@OpenCodexViewModel),
                                onWorkingDirChanged = PkgInstallDirChangeHandler()
                            )
                            
                            // Refresh toolchain info after the install
                            _deviceToolchain.value = ProjectExecutionEngine.probeDeviceToolchain()
                            // The toolchain is probed again first, so the rerun sees the newly
                            // installed python.
                            success = (exitCode == 0)
                        } else {
                            // No pkg binary or WebAssembly fallback requested: use the WebAssembly runner
                            val result = pythonWasmRunner.installPackages(rec.packagesToInstall) { tag, msg, lvl ->
                                appendOutputLog(tag, msg, lvl)
                            }
                            // A successful WebAssembly install also enables the WebAssembly runner
                            // for later Python commands.
                            if (result.isSuccess) {
                                _pythonWasmEnabled.value = true
                                success = true
                            } else {
                                appendOutputLog("RECOMMEND", "Install failed: ${result.exceptionOrNull()?.message ?: "Unknown error"}", LogLevel.STDERR)
                            }
                        }
                    }
                    // Native pip runs only when a python path is known and no WebAssembly fallback
                    // is requested; otherwise packages go to the WebAssembly runner.
                    RecommendationKind.PYTHON_PACKAGES, RecommendationKind.PYTHON_PIP -> {
                        val pythonBinary = currentToolchain.pythonPath
                        // installLogs collects this install's output so an
                        // externally-managed-environment error can be detected afterwards.
                        if (pythonBinary != null && !rec.usesWasmFallback) {
                            // Native pip env
                            val installLogs = mutableListOf<OutputLogEntry>()
                            // For PYTHON_PIP, ensurepip runs here as a side step before the
                            // arguments are built, and its exit code is not checked.
                            val pipArgs = buildString {
                                if (rec.kind == RecommendationKind.PYTHON_PIP) {
                                    // Trigger ensurepip dynamically
                                    ProjectExecutionEngine.executeShellCommand(
                                        rawCommand = "\"$pythonBinary\" -m ensurepip --upgrade",
                                        workingDir = projectRoot,
                                        projectRoot = projectRoot,
                                        toolchain = currentToolchain,
                                        onLog = EnsurePipLogForwarder(this@OpenCodexViewModel),
                                        onWorkingDirChanged = EnsurePipDirChangeHandler()
                                    )
                                }
                                
                                val actualPackages = rec.packagesToInstall.filter {
                                    it != "python" && it != "python3" && it != "pip" && it != "pip3"
                                }
                                
                                // Check if requirements.txt exists in project root
                                val requirementsTxt = File(projectRoot, "requirements.txt")
                                // requirements.txt is used only when no explicit packages remain;
                                // if neither applies the blank result becomes "pip", which
                                // installs pip itself.
                                if (requirementsTxt.exists() && actualPackages.isEmpty()) {
                                    append("-r requirements.txt")
                                } else {
                                    append(actualPackages.joinToString(" ") { shellQuote(it) })
                                }
                            }.ifBlank { "pip" }

                            // Execute native pip install. Capture logs to handle externally-managed environments.
                            val exitCode = ProjectExecutionEngine.executeShellCommand(
                                rawCommand = "\"$pythonBinary\" -m pip install $pipArgs",
                                workingDir = projectRoot,
                                projectRoot = projectRoot,
                                toolchain = currentToolchain,
                                onLog = PipInstallLogCollector(installLogs, this@OpenCodexViewModel),
                                onWorkingDirChanged = PipInstallDirChangeHandler()
                            )
                            
                            // If externally-managed env error occurs, retry in a project sandbox venv
                            if (exitCode == 0) {
                                success = true
                            } else {
                                // Fallback for managed environments: create and populate a project-local .venv
                                var venvSuccess = false
                                // Only this specific error, found in the captured logs, triggers
                                // the .venv retry; other failures end the install as failed.
                                val isManagedError = installLogs.any { it.message.contains("externally-managed-environment", ignoreCase = true) }
                                
                                if (isManagedError) {
                                    appendOutputLog(
                                        tag = "PIP",
                                        message = "Creating project .venv sandbox for package install...",
                                        level = LogLevel.STEP
                                    )
                                    
                                    // Creates .venv and installs into it in one shell line joined
                                    // by &&, so the install runs only if venv creation succeeds.
                                    // Later runTerminalCommand calls switch python commands to
                                    // this venv.
                                    val venvExecutionExitCode = ProjectExecutionEngine.executeShellCommand(
                                        rawCommand = "\"$pythonBinary\" -m venv .venv && .venv/bin/pip install $pipArgs",
                                        workingDir = projectRoot,
                                        projectRoot = projectRoot,
                                        toolchain = currentToolchain,
                                        onLog = VenvInstallLogForwarder(this@OpenCodexViewModel),
                                        onWorkingDirChanged = VenvInstallDirChangeHandler()
                                    )
                                    
                                    if (venvExecutionExitCode == 0) {
                                        venvSuccess = true
                                    }
                                }
                                // Without a managed-environment error this stays false, so the
                                // failed install is not rerun.
                                success = venvSuccess
                            }
                        } else {
                            // WebAssembly fallback
                            val result = pythonWasmRunner.installPackages(rec.packagesToInstall) { tag, msg, lvl ->
                                appendOutputLog(tag, msg, lvl)
                            }
                            if (result.isSuccess) {
                                _pythonWasmEnabled.value = true
                                success = true
                            } else {
                                appendOutputLog("RECOMMEND", "Install failed: ${result.exceptionOrNull()?.message ?: "Unknown error"}", LogLevel.STDERR)
                            }
                        }
                    }
                    // Installs with npm in the project root, quoting each package name.
                    RecommendationKind.NODE_PACKAGES -> {
                        // Execute native npm install
                        val installCmd = "npm install ${rec.packagesToInstall.joinToString(" ") { shellQuote(it) }}"
                        // A zero exit code from npm counts as success.
                        val exitCode = ProjectExecutionEngine.executeShellCommand(
                            rawCommand = installCmd,
                            workingDir = projectRoot,
                            projectRoot = projectRoot,
                            toolchain = currentToolchain,
                            onLog = NpmInstallLogForwarder(this@OpenCodexViewModel),
                            onWorkingDirChanged = NpmInstallDirChangeHandler()
                        )
                        success = (exitCode == 0)
                    }
                }

                // Clearing the recommendation before the rerun means the rerun starts with no
                // stale popup.
                if (success) {
                    _activeRecommendation.value = null
                    appendOutputLog("AUTO-RERUN", "Packages installed! Re-running '${rec.failedCommand}'...", LogLevel.SUCCESS)
                }
            } finally {
                // Both flags are reset before the rerun, so the rerun is not counted as part of
                // the install.
                _isInstallingRecommendation.value = false
                _isOutputRunning.value = false
            }

            // runTerminalCommand cancels activeOutputJob, which at this point is this job at its
            // last step, and launches the rerun as a new job.
            if (success) {
                // Run the actual original command that failed!
                runTerminalCommand(rec.failedCommand)
            }
        }
    }
    
    // Runs the same-named scaffolding function with the profile and root; this job is not stored
    // in activeOutputJob, so stopOutputExecution does not cancel it.
    fun scaffoldAndroidApkForProject() {
        val profile = _outputProfile.value ?: return
        val projectRoot = File(profile.rootPath)
        viewModelScope.launch {
            _isOutputRunning.value = true
            val tag = "SCAFFOLD"
            appendOutputLog(
                tag = tag,
                message = "Scaffolding Android Studio-style project structure...",
                level = LogLevel.STEP
            )
            // The running flag is cleared after this call returns.
            scaffoldAndroidApkForProject(profile, projectRoot)
            _isOutputRunning.value = false
        }
    }

    // Validates the sources, then tries a local Gradle build; if no local toolchain applies, or
    // the SDK is missing, it pushes the workspace to GitHub, dispatches a workflow, polls for the
    // run and downloads the APK artifact. Every early exit still clears the running flag in the
    // finally block.
    fun compileKotlinProjectToApk(overrideOwnerRepo: String? = null, customToken: String? = null) {
        val profile = _outputProfile.value ?: return
        val projectRoot = File(profile.rootPath)
        _lastOutputAction.value = OutputLastAction.CompileApk
        activeOutputJob?.cancel()
        activeOutputJob = viewModelScope.launch {
            _isOutputRunning.value = true
            // Clearing the APK first means a failed build never leaves the previous artifact
            // looking like its result.
            _builtApkFile.value = null
            try {
                appendOutputLog(
                    "BUILD",
                    "=== Compiling Kotlin Project '${profile.projectName}' -> APK ===",
                    LogLevel.STEP
                )
                appendOutputLog(
                    "STEP 1",
                    "Scanning Kotlin sources, Gradle config, and AndroidManifest.xml...",
                    LogLevel.STEP
                )
                // The validator's log lines are replayed into the output before its verdict is
                // checked.
                val validation = ProjectExecutionEngine.validateKotlinAndroidDetailed(projectRoot, true)
                validation.logs.forEach { entry ->
                    appendOutputLog(entry.tag, entry.message, entry.level)
                }
                // The message depends on which checks failed: both, only code errors, or only
                // missing Android Gradle config.
                if (!validation.canAttemptBuild) {
                    val reason = if (validation.hasCodeSyntaxErrors && validation.missingAndroidGradleConfig) {
                        "Pre-flight check failed: fix BOTH your Kotlin syntax/manifest errors AND missing Android Gradle config (" +
                            validation.missingConfigItems.joinToString(", ") + ")."
                    } else if (validation.hasCodeSyntaxErrors) {
                        "Pre-flight failed due to syntax/manifest error(s) in your project code. Tap 'AI Debug & Fix' to repair."
                    } else {
                        "Your Kotlin code passed syntax checks, but this workspace is not yet an Android Gradle APK project. Tap 'Add Android APK Config' above or use 'AI Debug & Fix'."
                    }
                    appendOutputLog("BUILD", reason, LogLevel.STDERR)
                    return@launch
                }

                // Steps are numbered only in log tags; the cloud route is logged as STEP 3.
                appendOutputLog("STEP 2", "Probing local APK build toolchain...", LogLevel.STEP)
                val toolchain = ProjectExecutionEngine.probeDeviceToolchain()
                _deviceToolchain.value = toolchain

                // SDK path from local.properties, only if it points at an existing directory.
                val localPropsSdk = File(projectRoot, "local.properties")
                    .takeIf { it.exists() }
                    ?.let { file -> runCatching { file.readText(Charsets.UTF_8) }.getOrNull() }
                    ?.lines()
                    ?.firstOrNull { it.trim().startsWith("sdk.dir=") }
                    ?.substringAfter("sdk.dir=")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() && File(it).exists() }

                // An sdk.dir from local.properties counts only when it names an existing
                // directory.
                val hasSdk = toolchain.hasLocalAndroidSdk || localPropsSdk != null
                val gradlewFile = File(projectRoot, "gradlew")
                // The wrapper route needs a wrapper, a java path and an SDK; the plain Gradle
                // route needs a full local toolchain and a build file; otherwise the cloud route
                // is used.
                val localCommand = if (profile.hasGradleWrapper && toolchain.javaPath != null && hasSdk) {
                    "./gradlew assembleDebug --no-daemon"
                } else if (toolchain.canCompileLocalGradleApk && profile.hasGradleBuildFile) {
                    "gradle assembleDebug --no-daemon"
                } else {
                    null
                }

                if (localCommand != null) {
                    if (profile.hasGradleWrapper) {
                        // Setting the executable bit lets ./gradlew run when the extracted wrapper
                        // lacks it.
                        gradlewFile.setExecutable(true)
                    }
                    appendOutputLog("GRADLE", "Executing local build: $localCommand", LogLevel.STEP)
                    val localLogs = mutableListOf<OutputLogEntry>()
                    // Positional arguments: command, working directory, project root, toolchain,
                    // log handler and directory-change handler.
                    val code = ProjectExecutionEngine.executeShellCommand(
                        localCommand,
                        projectRoot,
                        projectRoot,
                        toolchain,
                        { entry -> compileKotlinProjectToApkLog(entry, localLogs) },
                        { dir -> compileKotlinProjectToApkWorkingDir(dir) }
                    )
                    // The profile is rebuilt so a newly produced APK appears in existingApks.
                    val updatedProfile = ProjectExecutionEngine.detectProjectProfile(
                        profile.projectId,
                        profile.projectName,
                        projectRoot
                    )
                    _outputProfile.value = updatedProfile
                    // Success requires both a zero exit code and at least one APK, and the first
                    // one found is offered.
                    if (code == 0 && updatedProfile.existingApks.isNotEmpty()) {
                        val apk = updatedProfile.existingApks.first()
                        _builtApkFile.value = apk
                        appendOutputLog(
                            "APK",
                            "APK compiled locally: ${apk.name} (${apk.length() / 1024L} KB)",
                            LogLevel.SUCCESS
                        )
                        return@launch
                    }
                    // Exit code 0 with no APK stops here instead of trying the cloud route.
                    if (code == 0) {
                        appendOutputLog(
                            "GRADLE",
                            "Gradle completed with exit code 0 but produced no .apk under build/outputs/apk.",
                            LogLevel.STDERR
                        )
                        return@launch
                    }
                    // Only SDK-location messages in this build's logs send a failed local build on
                    // to the cloud; any other failure is reported as a code error.
                    val missingSdkOnDevice = localLogs.any {
                        it.message.contains("SDK location not found", ignoreCase = true) ||
                            it.message.contains("ANDROID_HOME", ignoreCase = true)
                    }
                    if (!missingSdkOnDevice) {
                        appendOutputLog(
                            "CODE-ERROR",
                            "Local Gradle compilation failed (exit code $code). Inspect errors above or tap 'AI Debug & Fix'.",
                            LogLevel.STDERR
                        )
                        return@launch
                    }
                    appendOutputLog(
                        "PROBE",
                        "Local Android SDK unavailable; routing build to Cloud CI.",
                        LogLevel.WARN
                    )
                } else {
                    // The log names each missing part, taking the SDK from the toolchain first,
                    // then from local.properties.
                    appendOutputLog(
                        "PROBE",
                        "On-device Android SDK/JDK not installed (java=${toolchain.javaPath ?: "missing"}, gradle=${toolchain.gradlePath ?: "missing"}, sdk=${toolchain.androidSdkPath ?: localPropsSdk ?: "missing"}).",
                        LogLevel.INFO
                    )
                }

                // Cloud CI path
                val meta = projectRepoMetadataManager.loadMetadata(profile.projectId)
                // Metadata is reloaded here because the push below and the branch choice depend on
                // the current link.
                _outputProjectRepoMeta.value = meta
                // An explicit owner/repo beats the linked one; blank values on either side are
                // ignored.
                val ownerRepoRaw = overrideOwnerRepo?.trim()?.takeIf { it.isNotBlank() }
                    ?: meta?.linkedOwnerRepo?.trim()?.takeIf { it.isNotBlank() }
                // An explicit token beats the stored one, which is read from the preference
                // directly.
                val effectiveToken = customToken?.trim()?.takeIf { it.isNotBlank() }
                    ?: preferencesManager.githubTokenFlow.first().takeIf { it.isNotBlank() }

                // Both a repository and a token are required for the cloud route; without them the
                // build ends with a hint.
                if (ownerRepoRaw == null || effectiveToken.isNullOrBlank()) {
                    appendOutputLog(
                        "INFO",
                        "To compile into a real .apk: tap 'Cloud CI' to link a GitHub repo + PAT, or install OpenJDK + Gradle + Android SDK in Termux.",
                        LogLevel.WARN
                    )
                    return@launch
                }

                // A repository string that cannot be parsed ends the build with an error.
                val parsed = gitHubService.parseRepoInput(ownerRepoRaw)
                if (parsed == null) {
                    appendOutputLog(
                        "CI",
                        "Invalid GitHub repo format '$ownerRepoRaw'. Use owner/repo.",
                        LogLevel.STDERR
                    )
                    return@launch
                }
                val (owner, repo) = parsed
                // Uses the linked default branch, falling back to "main".
                val branch = meta?.defaultBranch?.takeIf { it.isNotBlank() } ?: "main"
                val workflowFileName = "opencodex-android-apk.yml"
                appendOutputLog(
                    "STEP 3",
                    "Routing APK compilation to GitHub Actions ($owner/$repo @ $branch)...",
                    LogLevel.STEP
                )
                val workflowLocalFile = File(projectRoot, ".github/workflows/$workflowFileName")
                // The generated workflow is parameterised by the project name, so the target file
                // name matches what the download step expects.
                val desiredWorkflow = ProjectExecutionEngine.defaultAndroidBuildWorkflowYaml(profile.projectName)
                // A workflow file that cannot be read is treated like a missing one and gets
                // regenerated.
                val existingWorkflow = if (workflowLocalFile.exists()) {
                    runCatching { workflowLocalFile.readText(Charsets.UTF_8) }.getOrNull()
                } else {
                    null
                }
                // Write or upgrade the workflow unless the v2 builder is already present.
                if (existingWorkflow == null || !existingWorkflow.contains("OpenCodex APK Builder v2")) {
                    // Creates .github/workflows first so writing the file cannot fail on a missing
                    // directory.
                    workflowLocalFile.parentFile?.mkdirs()
                    workflowLocalFile.writeText(desiredWorkflow, Charsets.UTF_8)
                    appendOutputLog(
                        "CI",
                        if (existingWorkflow == null) {
                            "Generated .github/workflows/$workflowFileName"
                        } else {
                            "Upgraded .github/workflows/$workflowFileName to OpenCodex v2"
                        },
                        LogLevel.INFO
                    )
                }

                // Collects files with no open tabs and no changed-path hints, so disk content and
                // the stored baseline decide what changed.
                val allFilesResult = projectRepoMetadataManager.collectProjectFilesForPush(
                    profile.projectId,
                    projectRoot,
                    emptyMap(),
                    emptySet()
                )
                // Without a baseline every file is pushed; with one only changed files are, and
                // all files again when nothing changed.
                val filesToPush = (
                    if (!allFilesResult.hasBaseline) {
                        allFilesResult.allFiles
                    } else {
                        allFilesResult.changedFiles.ifEmpty { allFilesResult.allFiles }
                    }
                    ).toMutableList()
                val wfRel = ".github/workflows/$workflowFileName"
                // The workflow file is always included, so the dispatched run uses the version
                // written above.
                if (filesToPush.none { it.first == wfRel }) {
                    filesToPush.add(wfRel to workflowLocalFile.readText(Charsets.UTF_8))
                }

                if (filesToPush.isNotEmpty()) {
                    appendOutputLog(
                        "GIT",
                        "Pushing ${filesToPush.size} workspace file(s) to GitHub ($owner/$repo @ $branch)...",
                        LogLevel.INFO
                    )
                    // The push uses the effective token and a fixed commit message that includes
                    // the project name.
                    val pushRes = gitHubService.commitAndPushMultipleFiles(
                        owner,
                        repo,
                        filesToPush,
                        "build(apk): compile ${profile.projectName} via OpenCodex",
                        branch,
                        customToken = effectiveToken
                    )
                    if (pushRes.isFailure) {
                        appendOutputLog(
                            "GIT",
                            "Push failed: ${pushRes.exceptionOrNull()?.message}",
                            LogLevel.STDERR
                        )
                        return@launch
                    }
                    // Recording the push updates the baseline, so the next build pushes only files
                    // changed since this one.
                    projectRepoMetadataManager.recordPushSuccess(
                        profile.projectId,
                        "$owner/$repo",
                        branch,
                        filesToPush
                    )
                    _outputProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(profile.projectId)
                }

                // The newest run before dispatch, or 0 if there is none or the lookup fails;
                // polling asks only for runs newer than this so an old run is not mistaken for the
                // new one.
                val priorRunId = gitHubService.getLatestWorkflowRunStatus(
                    owner, repo, workflowFileName, effectiveToken, null, branch
                ).getOrNull()?.runId ?: 0L
                appendOutputLog("CI", "Dispatching GitHub Actions APK compiler workflow...", LogLevel.STEP)
                // A failed dispatch ends the build before any polling.
                val dispatchRes = gitHubService.triggerWorkflowDispatch(
                    owner, repo, workflowFileName, branch, effectiveToken
                )
                if (dispatchRes.isFailure) {
                    appendOutputLog(
                        "CI",
                        "Workflow trigger failed: ${dispatchRes.exceptionOrNull()?.message}",
                        LogLevel.STDERR
                    )
                    return@launch
                }

                // Poll every 5 seconds for a run newer than priorRunId until it completes.
                var lastLoggedSnapshot = ""
                // Stays null unless a run reports completed within the polling window.
                var completedRun: GitHubService.GitHubWorkflowRunStatus? = null
                var sawQueuedMessage = false
                // Up to 72 polls five seconds apart, about six minutes in total, before the
                // timeout message.
                for (attempt in 1 until 73) {
                    delay(5000L)
                    val runRes = gitHubService.getLatestWorkflowRunStatus(
                        owner, repo, workflowFileName, effectiveToken, priorRunId, branch
                    )
                    if (runRes.isSuccess) {
                        val run = runRes.getOrNull()
                        if (run == null) {
                            // The waiting message is logged once, however many polls find no new
                            // run.
                            if (!sawQueuedMessage && attempt >= 1) {
                                sawQueuedMessage = true
                                appendOutputLog(
                                    "CI-RUN",
                                    "Waiting for GitHub Actions to assign a new build runner...",
                                    LogLevel.INFO
                                )
                            }
                        } else {
                            // The snapshot joins the run status with each job's last step summary,
                            // or its status when it has no steps.
                            val snapshot = buildString {
                                append("Run #${run.runId}: ${run.status}")
                                run.jobs.forEach { job ->
                                    append(" | ${job.jobName}: ${job.stepsSummary.lastOrNull() ?: job.jobStatus}")
                                }
                            }
                            // Only changed snapshots are logged, so unchanged polls add nothing to
                            // the output.
                            if (snapshot != lastLoggedSnapshot) {
                                lastLoggedSnapshot = snapshot
                                appendOutputLog("CI-RUN", snapshot, LogLevel.INFO)
                            }
                            // The status comparison ignores case; any conclusion, success or not,
                            // ends polling.
                            if (run.status.equals("completed", ignoreCase = true)) {
                                completedRun = run
                                break
                            }
                        }
                    } else {
                        // Poll errors are logged on the first attempt and then on every sixth one,
                        // about once every thirty seconds.
                        if (attempt == 1 || attempt % 6 == 0) {
                            appendOutputLog(
                                "CI",
                                "Polling status notice: ${runRes.exceptionOrNull()?.message ?: "network error"}",
                                LogLevel.WARN
                            )
                        }
                    }
                }

                // Only a completed run whose conclusion is success leads to an artifact download.
                if (completedRun != null && completedRun.conclusion.equals("success", ignoreCase = true)) {
                    // The artifact is saved as build/outputs/apk/<projectName>-debug.apk, where
                    // the profile rebuild below will find it.
                    val destApk = File(projectRoot, "build/outputs/apk/${profile.projectName}-debug.apk")
                    appendOutputLog(
                        "APK",
                        "Downloading compiled APK artifact from run #${completedRun.runId}...",
                        LogLevel.STEP
                    )
                    // The run id comes from the completed run, so the artifact belongs to the
                    // build just dispatched.
                    val dlRes = gitHubService.downloadApkArtifactFromRun(
                        owner, repo, completedRun.runId, destApk, effectiveToken
                    )
                    if (dlRes.isSuccess) {
                        val apk = dlRes.getOrThrow()
                        _builtApkFile.value = apk
                        _outputProfile.value = ProjectExecutionEngine.detectProjectProfile(
                            profile.projectId,
                            profile.projectName,
                            projectRoot
                        )
                        appendOutputLog(
                            "APK",
                            "Compiled APK ready: ${apk.name} (${apk.length() / 1024L} KB). Tap 'Install' above!",
                            LogLevel.SUCCESS
                        )
                    } else {
                        appendOutputLog(
                            "APK",
                            "Artifact download error: ${dlRes.exceptionOrNull()?.message}",
                            LogLevel.STDERR
                        )
                    }
                } else if (completedRun != null) {
                    // Reports the failed step, falling back to "Build step" when no job or step is
                    // named.
                    val failedJob = completedRun.getFailedJob()
                    val failedStep = failedJob?.failedStepName ?: "Build step"
                    appendOutputLog(
                        "CI",
                        "GitHub Cloud APK build failed (conclusion=${completedRun.conclusion ?: "unknown"}, step='$failedStep', run=#${completedRun.runId}).",
                        LogLevel.STDERR
                    )
                    if (completedRun.htmlUrl.isNotBlank()) {
                        appendOutputLog("CI", "Workflow URL: ${completedRun.htmlUrl}", LogLevel.INFO)
                    }
                    // A log excerpt is requested only for a failed job with a positive id.
                    if (failedJob != null && failedJob.jobId > 0L) {
                        appendOutputLog(
                            "CI",
                            "Fetching Gradle/Kotlin compiler error log from GitHub Actions...",
                            LogLevel.STEP
                        )
                        val logExcerptRes = gitHubService.fetchFailedJobLogExcerpt(
                            owner, repo, failedJob.jobId, effectiveToken
                        )
                        // A failed fetch and an empty excerpt both lead to the warning branch.
                        val excerptLines = logExcerptRes.getOrNull() ?: emptyList()
                        if (excerptLines.isEmpty()) {
                            appendOutputLog(
                                "CI",
                                "Could not extract detailed log lines (${logExcerptRes.exceptionOrNull()?.message ?: "empty log"}). Failed step: $failedStep",
                                LogLevel.WARN
                            )
                        } else {
                            excerptLines.forEach { line ->
                                appendOutputLog("GRADLE-ERR", line, LogLevel.STDERR)
                            }
                            appendOutputLog(
                                "AI-TIP",
                                "Real compiler error logs captured above. Tap 'AI Debug & Fix' below to repair your project automatically!",
                                LogLevel.WARN
                            )
                        }
                    }
                } else {
                    // Reached when polling ends without a completed run; the dispatched workflow
                    // may still finish on GitHub.
                    appendOutputLog(
                        "CI",
                        "Timed out waiting for GitHub Actions build completion. Check GitHub Actions tab for run progress.",
                        LogLevel.WARN
                    )
                }
            } finally {
                _isOutputRunning.value = false
            }
        }
    }

    // Needs a selected project; it launches the same-named function with token, profile, ownerRepo
    // and branch in that order.
    fun linkRepoAndBuildKotlinApk(
        ownerRepo: String,
        token: String?,
        branch: String = "main"
    ) {
        val profile = _outputProfile.value ?: return
        viewModelScope.launch {
            // The job is not stored in activeOutputJob, so stopOutputExecution does not cancel it.
            linkRepoAndBuildKotlinApk(token, profile, ownerRepo, branch)
        }
    }

    // Captures the profile and the last logs at call time, builds a prompt with execution context
    // and patch rules, adds a short user message and a streaming placeholder to the output chat,
    // then starts the request in a job that replaces any earlier one.
    fun debugOutputWithAi(customInstruction: String? = null) {
        val profile = _outputProfile.value ?: return
        val projectRoot = File(profile.rootPath)
        // Only the last 160 log entries are sent, and they are further capped in length below.
        val recentLogs = _outputLogs.value.takeLast(160)
        // An entry counts as an error when it is STDERR or WARN, or its text mentions error,
        // exception, traceback or failed in any case.
        val errorLogs = recentLogs.filter { log ->
            log.level == LogLevel.STDERR || log.level == LogLevel.WARN ||
            log.message.contains("error", ignoreCase = true) ||
            log.message.contains("exception", ignoreCase = true) ||
            log.message.contains("traceback", ignoreCase = true) ||
            log.message.contains("failed", ignoreCase = true)
        }

        val lastAction = _lastOutputAction.value
        // The description follows the last recorded action; with none it depends on whether the
        // project is in APK mode.
        val actionDesc = when (lastAction) {
            is OutputLastAction.CompileApk -> "Compile & Build APK (Kotlin/Android)"
            is OutputLastAction.RunCommand -> "Terminal command: `${lastAction.command}`"
            null -> if (profile.isKotlinApkMode) "Kotlin / Android workspace inspection" else "Terminal workspace inspection"
        }

        // A non-blank custom instruction replaces the default prompt; otherwise the prompt depends
        // on whether any error entries were found.
        val prompt = customInstruction?.trim()?.takeIf { it.isNotBlank() }
            ?: if (errorLogs.isNotEmpty()) {
                "Debug the error(s) from $actionDesc and provide surgical code fixes."
            } else {
                "Inspect the recent output logs & workspace for issues or improvements."
            }

        // Each entry is written as timestamp, level, tag and message, one per line.
        val logsFormatted = if (recentLogs.isEmpty()) "(No output logs recorded yet)" else {
            recentLogs.joinToString("\n") { "[${it.timestamp}] [${it.level.name}] [${it.tag}] ${it.message}" }.let {
                // Longer text keeps its last 16,000 characters, so the newest logs are the ones
                // sent.
                if (it.length > 16_000) it.takeLast(16_000) else it
            }
        }

        // This full prompt is what is sent to the model; the chat only shows the short prompt.
        val fullPrompt = buildString {
            appendLine(prompt)
            appendLine()
            appendLine("=== EXECUTION CONTEXT ===")
            appendLine("Project: ${profile.projectName}")
            appendLine("Detected Stack: ${profile.stack.label}")
            appendLine("Has Gradle Config: ${profile.hasGradleBuildFile}, Has AndroidManifest: ${profile.hasAndroidManifest}")
            appendLine("Last Action: $actionDesc")
            appendLine("Working Directory: ${_outputWorkingDir.value.ifBlank { profile.rootPath }}")
            appendLine()
            appendLine("=== RECENT OUTPUT / TERMINAL / BUILD LOGS ===")
            appendLine("```log")
            appendLine(logsFormatted)
            appendLine("```")
            appendLine()
            appendLine("=== PATCH & FIX INSTRUCTIONS ===")
            appendLine("1. Explain concisely why the error(s) occurred (and state clearly whether it's a source code bug or missing Gradle/Android config).")
            appendLine("2. Provide exact code fixes targeting workspace files using the header format:")
            appendLine("   ### File: relative/path/to/file.ext")
            appendLine("   ```language")
            appendLine("   <<<<<<< SEARCH")
            appendLine("   exact broken lines from existing file")
            appendLine("   =======")
            appendLine("   fixed replacement lines")
            appendLine("   >>>>>>> REPLACE")
            appendLine("   ```")
            appendLine("3. For missing files (like AndroidManifest.xml, settings.gradle.kts, build.gradle.kts, app/build.gradle.kts, or MainActivity.kt), output the complete new file under `### File: path/to/new_file`.")
            appendLine("4. Never truncate unrelated parts of existing files; always use 7-character `<<<<<<< SEARCH` / `=======` / `>>>>>>> REPLACE` hunks for edits.")
        }

        // The visible user message holds only the short prompt, not the logs and instructions.
        val userMsg = AiMessage(
            id = UUID.randomUUID().toString(),
            role = MessageRole.USER,
            content = prompt
        )
        val assistantMsgId = UUID.randomUUID().toString()
        val placeholder = AiMessage(
            id = assistantMsgId,
            role = MessageRole.ASSISTANT,
            content = "",
            isStreaming = true
        )

        // Both messages are added at once, so the placeholder appears together with the request.
        _outputAiMessages.value = _outputAiMessages.value + userMsg + placeholder
        _isOutputAiGenerating.value = true

        // Cancelling first means only one output-page request streams at a time.
        activeOutputAiJob?.cancel()
        activeOutputAiJob = viewModelScope.launch {
            // Passes the root, full prompt, profile, placeholder id and user message to the
            // same-named function that performs the request.
            debugOutputWithAi(projectRoot, fullPrompt, profile, assistantMsgId, userMsg)
        }
    }

    // Cancels the request, clears the job field and marks unfinished replies done, keeping their
    // partial text.
    fun cancelOutputAiGeneration() {
        activeOutputAiJob?.cancel()
        activeOutputAiJob = null
        _isOutputAiGenerating.value = false
        // Only messages still marked as streaming change; finished ones are left as they are.
        _outputAiMessages.value = _outputAiMessages.value.map { msg ->
            if (msg.isStreaming) msg.copy(isStreaming = false) else msg
        }
    }

    // Cancels first so no in-flight reply is written into the emptied chat.
    fun clearOutputAiChat() {
        cancelOutputAiGeneration()
        _outputAiMessages.value = emptyList()
    }

    // Without a selected project it reports failure synchronously through onApplied; otherwise it
    // launches the same-named function with path, profile, code and callback.
    fun applyOutputSingleFileFix(
        relativePath: String,
        aiCode: String,
        onApplied: (PatchApplyResult) -> Unit
    ) {
        // The failure result carries no merged content, the UNANCHORED_SNIPPET kind and a reason
        // message.
        val profile = _outputProfile.value ?: run {
            onApplied(PatchApplyResult(false, "", EditKind.UNANCHORED_SNIPPET, "No active output project"))
            return
        }
        viewModelScope.launch {
            applyOutputSingleFileFix(relativePath, profile, aiCode, onApplied)
        }
    }

    // Without a selected project it reports zero applied out of all blocks synchronously;
    // otherwise it launches the same-named function with profile, blocks, callback and the rerun
    // flag in that order.
    fun applyAllOutputAiFixes(
        fileBlocks: List<Pair<String, String>>,
        rerunAfterApply: Boolean = false,
        onComplete: (appliedCount: Int, totalCount: Int, summary: String) -> Unit
    ) {
        // The total count is the number of blocks given, even though none are applied.
        val profile = _outputProfile.value ?: run {
            onComplete(0, fileBlocks.size, "No active project selected")
            return
        }
        viewModelScope.launch {
            // The rerun flag is passed last to that function.
            applyAllOutputAiFixes(profile, fileBlocks, onComplete, rerunAfterApply)

        }
    }

}
