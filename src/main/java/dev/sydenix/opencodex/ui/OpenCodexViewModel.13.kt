package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.OutputRecommendation
import dev.sydenix.opencodex.core.runner.ProjectExecutionEngine
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.data.local.ProjectRepoMetadataManager
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.Project
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    private var activeOutputJob: Job? = null

    val preferencesManager = PreferencesManager(application)
    val snippetManager = SnippetManager(application)
    val projectRepoMetadataManager = ProjectRepoMetadataManager(application)

    // Output state
    private val _selectedOutputProjectId = MutableStateFlow<String?>(null)
    internal val _outputProfile = MutableStateFlow<ProjectExecutionProfile?>(null)
    private val _deviceToolchain = MutableStateFlow<DeviceToolchainInfo?>(null)
    private val _outputLogs = MutableStateFlow<List<OutputLogEntry>>(emptyList())
    internal val _outputWorkingDir = MutableStateFlow<String?>(null)
    private val _isOutputRunning = MutableStateFlow(false)
    private val _builtApkFile = MutableStateFlow<File?>(null)
    private val _webPreviewFile = MutableStateFlow<File?>(null)
    internal val _outputProjectRepoMeta = MutableStateFlow(ProjectRepoMetadata())
    internal val _outputAiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    internal val _lastOutputAction = MutableStateFlow<OutputLastAction?>(null)
    
    private val _activeRecommendation = MutableStateFlow<OutputRecommendation?>(null)
    private val _showRecommendationPopup = MutableStateFlow(false)

    fun switchToFreeAiProvider() {
        viewModelScope.launch {
            preferencesManager.switchProviderAndModel(AiProvider.OPENCODEX_FREE)
        }
    }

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

    fun selectOutputProject(project: Project) {
        viewModelScope.launch {
            // Cancel ongoing runs or AI background jobs when switching projects
            stopOutputExecution()
            cancelOutputAiGeneration()
            
            _outputAiMessages.value = emptyList()
            _lastOutputAction.value = null
            _activeRecommendation.value = null
            _showRecommendationPopup.value = false

            _selectedOutputProjectId.value = project.id
            _outputWorkingDir.value = project.rootPath
            _webPreviewFile.value = null

            val tc = ProjectExecutionEngine.probeDeviceToolchain()
            _deviceToolchain.value = tc

            val profile = ProjectExecutionEngine.detectProjectProfile(project.id, project.name, project.rootDir)
            _outputProfile.value = profile

            // Load existing APK file if present
            _builtApkFile.value = profile.existingApks.firstOrNull()

            // Load repository metadata for this project
            _outputProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(project.id)

            // With no detected languages, the label falls back to "Plain Workspace".
            val langsLabel = profile.detectedLanguages.ifEmpty { listOf("Plain Workspace") }.joinToString(", ")
            val initLogs = mutableListOf<OutputLogEntry>()
            initLogs.add(OutputLogEntry(tag = "PROJECT", message = "Selected '${project.name}' (${profile.stack.label}) • Stack: $langsLabel • ${profile.totalFileCount} files", level = LogLevel.STEP))

            if (profile.isKotlinApkMode) {
                // A project's own Gradle wrapper takes precedence over a device-wide Gradle, but
                // only if a JDK path was found.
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
                    // The size uses integer division and truncates, so 1,500,000 bytes shows as
                    // 1464 KB.
                    initLogs.add(OutputLogEntry(tag = "APK", message = "Found built APK: ${apk.name} (${apk.length() / 1024} KB)", level = LogLevel.SUCCESS))
                }
            } else {
                // Only runtimes whose flag is true are kept, listed by name. If none are
                // available, "sh" is shown.
                val runtimes = tc.summaryTags().filter { it.second }.joinToString(", ") { it.first }
                initLogs.add(OutputLogEntry(tag = "TERMINAL", message = "Interactive terminal initialized in ${project.rootPath}. Ready runtimes: ${runtimes.ifBlank { "sh" }}", level = LogLevel.INFO))
            }
            // This replaces the whole log rather than appending, so the new project never shows
            // entries from the previous one.
            _outputLogs.value = initLogs
        }
    }

    fun appendOutputLog(tag: String, message: String, level: LogLevel = LogLevel.INFO) {
        val current = _outputLogs.value.toMutableList()
        current.add(OutputLogEntry(tag = tag, message = message, level = level))
        // Caps the log at the newest 600 entries and drops the oldest. Building a new list and
        // reassigning it is what makes the StateFlow emit. Mutating the held list in place would
        // not notify collectors.
        _outputLogs.value = current.takeLast(600)
    }

    fun clearOutputLogs() {
        _outputLogs.value = emptyList()
    }

    fun closeWebPreview() {
        _webPreviewFile.value = null
    }

    /**
     * The engine's process is stopped even when no run is flagged. The job cancel and the STOP
     * entry happen only while running, so repeated calls add no duplicate log lines.
     */
    fun stopOutputExecution() {
        ProjectExecutionEngine.stopActiveProcess()
        if (_isOutputRunning.value) {
            activeOutputJob?.cancel()
            activeOutputJob = null
            _isOutputRunning.value = false
            appendOutputLog("STOP", "Execution interrupted by user.", LogLevel.WARN)
        }
    }
}
