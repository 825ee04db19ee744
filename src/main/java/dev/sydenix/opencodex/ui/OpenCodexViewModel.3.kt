package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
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
import dev.sydenix.opencodex.data.local.db.ProjectFileEntity
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.io.File

/**
 * As an AndroidViewModel this holds the Application context rather than an Activity, so it
 * survives configuration changes without keeping a destroyed Activity alive.
 */
class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These managers are public vals, so screens can reach them directly as well as through the
     * flows below.
     */
    val preferencesManager: PreferencesManager
    val localProjectManager: LocalProjectManager
    val snippetManager: SnippetManager
    val aiRepository: AiRepository
    val gitHubService: GitHubService
    val gitHubUpdateManager: GitHubUpdateManager
    val gitHubAccountManager: GitHubAccountManager
    val pythonWasmRunner: PythonWasmRunnerHost
    val database: OpenCodexDatabase
    val projectFileRepository: ProjectFileRepository
    val projectRepoMetadataManager: ProjectRepoMetadataManager
    val safWorkspaceImporter: SafWorkspaceImporter
    val workspaceBackupManager: WorkspaceBackupManager

    // ──── StateFlows ────
    val snippets: StateFlow<List<CodeSnippet>>
    /**
     * Each StateFlow always has a current value, so a new collector gets the latest state at once
     * instead of waiting for the next change.
     */
    val currentScreen: StateFlow<Screen>
    val projects: StateFlow<List<Project>>
    val activeProjectFiles: StateFlow<List<FileItem>>
    /**
     * For the nullable flows, null is the "nothing yet" state, so observers must handle it before
     * the first real value arrives.
     */
    val activeProjectRepoMeta: StateFlow<ProjectRepoMetadata?>
    val pendingFilesToOpen: StateFlow<List<String>>
    val darkTheme: StateFlow<Boolean>
    val editorFontSize: StateFlow<Float>
    val wordWrap: StateFlow<Boolean>
    val autoIndent: StateFlow<Boolean>
    val aiProvider: StateFlow<String>
    val aiModel: StateFlow<String>
    val openRouterApiKey: StateFlow<String>
    val geminiApiKey: StateFlow<String>
    val openAiApiKey: StateFlow<String>
    val anthropicApiKey: StateFlow<String>
    val openRouterApiKeys: StateFlow<List<String>>
    val geminiApiKeys: StateFlow<List<String>>
    val openAiApiKeys: StateFlow<List<String>>
    val anthropicApiKeys: StateFlow<List<String>>
    val customAiEndpoints: StateFlow<List<CustomAiEndpoint>>
    val activeCustomAiId: StateFlow<String?>
    val freeAiUnlockExpiryMs: StateFlow<Long>
    val customAiUrl: StateFlow<String>
    val customAiModel: StateFlow<String>
    val customAiKey: StateFlow<String>
    val ollamaUrl: StateFlow<String>
    val ollamaModel: StateFlow<String>
    val postUpdateNotice: StateFlow<String>
    val preUpdateBackupTime: StateFlow<String>
    val githubUsername: StateFlow<String>
    val gitHubUser: StateFlow<GitHubUser?>
    val githubToken: StateFlow<String>
    val gitSigningConfig: StateFlow<GitSigningConfig?>
    val activeProjectId: StateFlow<String?>
    val updateRepo: StateFlow<String>
    val updateLandingUrl: StateFlow<String>
    val lastUpdateCheck: StateFlow<String>
    val dismissedUpdateTag: StateFlow<String>
    val availableRelease: StateFlow<GitHubRelease?>
    val isCheckingUpdate: StateFlow<Boolean>
    val updateCheckStatus: StateFlow<String?>
    val isCloningRepo: StateFlow<Boolean>
    val cloneStatusMessage: StateFlow<String?>
    val aiMessages: StateFlow<List<AiMessage>>
    val isAiGenerating: StateFlow<Boolean>
    /**
     * This is null until a connection test yields a Result, so "not tested" stays distinct from a
     * failed test.
     */
    val aiTestResult: StateFlow<Result<String>?>
    val isTestingConnection: StateFlow<Boolean>
    val liveModelsByProvider: StateFlow<Map<AiProvider, List<AiModel>>>
    val isFetchingModels: StateFlow<Boolean>
    val modelFetchStatus: StateFlow<String?>
    val selectedOutputProjectId: StateFlow<String?>
    val outputProfile: StateFlow<ProjectExecutionProfile?>
    val deviceToolchain: StateFlow<DeviceToolchainInfo?>
    val outputLogs: StateFlow<List<OutputLogEntry>>
    val outputWorkingDir: StateFlow<String>
    val isOutputRunning: StateFlow<Boolean>
    val builtApkFile: StateFlow<File?>
    val outputCommandHistory: StateFlow<List<String>>
    val webPreviewFile: StateFlow<File?>
    val outputProjectRepoMeta: StateFlow<ProjectRepoMetadata?>
    val outputAiMessages: StateFlow<List<AiMessage>>
    val isOutputAiGenerating: StateFlow<Boolean>
    val lastOutputAction: StateFlow<OutputLastAction?>
    val activeRecommendation: StateFlow<OutputRecommendation?>
    val showRecommendationPopup: StateFlow<Boolean>
    val isInstallingRecommendation: StateFlow<Boolean>

    val pythonWasmEnabled: StateFlow<Boolean>

    /**
     * This returns the repository flow directly rather than a StateFlow kept here, so nothing is
     * cached in this class. Each caller collects whatever observeAllFiles emits for that
     * projectId.
     */
    fun getRoomFilesForProject(projectId: String): Flow<List<ProjectFileEntity>> =
        projectFileRepository.observeAllFiles(projectId)

}
