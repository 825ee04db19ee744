package dev.sydenix.opencodex.ui

import android.app.Application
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
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {
    private var activeOutputJob: Job? = null
    val pythonWasmRunner: PythonWasmRunnerHost = PythonWasmRunnerHost(application)
    private val _outputProfile = MutableStateFlow<ProjectExecutionProfile?>(null)
    private val _deviceToolchain = MutableStateFlow<DeviceToolchainInfo?>(null)
    private val _outputWorkingDir = MutableStateFlow("")

    private val _isOutputRunning = MutableStateFlow(false)
    private val _builtApkFile = MutableStateFlow<File?>(null)
    private val _outputCommandHistory = MutableStateFlow<List<String>>(emptyList())

    private val _webPreviewFile = MutableStateFlow<File?>(null)

    private val _lastOutputAction = MutableStateFlow<OutputLastAction?>(null)
    private val _activeRecommendation = MutableStateFlow<OutputRecommendation?>(null)
    private val _showRecommendationPopup = MutableStateFlow(false)
    private val _pythonWasmEnabled = MutableStateFlow(false)

    fun runTerminalCommand(rawCommand: String) {
        val command = rawCommand.trim()
        if (command.isEmpty()) return

        // Handle clear locally
        if (command.equals("clear", ignoreCase = true) || command.equals("cls", ignoreCase = true)) {
            clearOutputLogs()
            return
        }

        // Without a profile the command is dropped silently: it is not logged and not added to
        // history.
        val profile = _outputProfile.value ?: return
        val root = File(profile.rootPath)
        // A blank working directory means the project root.
        val workingDir =
            _outputWorkingDir.value
                .takeIf { it.isNotBlank() }
                ?.let { File(it) }
                ?: root

        _lastOutputAction.value = OutputLastAction.RunCommand(command)
        _activeRecommendation.value = null
        _showRecommendationPopup.value = false
        // `distinct` keeps the first occurrence, so a repeated command stays at its earlier
        // position: [a, b] + a becomes [a, b]. Only the newest 30 entries are kept.
        _outputCommandHistory.value = (_outputCommandHistory.value + command)
            .distinct()
            .takeLast(30)

        // Log command in terminal
        appendOutputLog(tag = "$", message = command, level = LogLevel.COMMAND)

        // Handle web preview command
        if (command.startsWith("preview", ignoreCase = true) || command.startsWith("run-web", ignoreCase = true)) {
            // With no space after the keyword this yields "", which triggers the automatic search.
            val fileName = command.substringAfter(" ", "").trim()
            val targetHtml = if (fileName.isNotBlank()) {
                // check inside working dir, then root
                val subFile = File(workingDir, fileName)
                // Falls back to the root path without checking it; the existence check below
                // covers both branches.
                if (subFile.exists() && subFile.isFile) subFile else File(root, fileName)
            } else {
                // First search root index.html, then general html files
                val rootIndex = File(root, "index.html").takeIf { it.exists() }
                // Takes the first HTML file in `walkTopDown` order, which depends on directory
                // listing order.
                rootIndex ?: root.walkTopDown().firstOrNull {
                    it.isFile && it.extension.equals("html", ignoreCase = true)
                }
            }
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
            return
        }

        // All other commands run as a background job, replacing any running one
        activeOutputJob?.cancel()
        activeOutputJob = viewModelScope.launch {
            _isOutputRunning.value = true
            // Collects every log line of this run, not only errors, for the failure analysis
            // below.
            val fatalLogs = mutableListOf<OutputLogEntry>()
            // The toolchain is probed again on every run, so newly installed tools are picked up.
            val toolchain = ProjectExecutionEngine.probeDeviceToolchain()
            try {
                _deviceToolchain.value = toolchain
                // Swap python3 command to project absolute venv python if venv exists!
                val venvPythonFile = File(root, ".venv/bin/python")
                // The venv interpreter is swapped in only when it exists and is executable;
                // otherwise the command runs unchanged.
                val resolvedCommand = if (venvPythonFile.exists() && venvPythonFile.canExecute()) {
                    val isPython3 = command == "python3" || command.startsWith("python3 ")
                    val isPython = command == "python" || command.startsWith("python ")
                    if (isPython3 || isPython) {
                        val suffix = command.substringAfter(" ", "").trim()
                        val venvPath = venvPythonFile.absolutePath
                        // The venv path is quoted so a project path with spaces stays one
                        // argument; a bare `python` becomes just the path.
                        if (suffix.isBlank()) venvPath else "\"$venvPath\" $suffix"
                    } else {
                        command
                    }
                } else {
                    command
                }
                // The WASM runner is used only when it is enabled, the probed toolchain has no
                // Python and the command looks like Python; it receives the command as typed, not
                // the venv-resolved form.
                val exitCode = if (_pythonWasmEnabled.value == true &&
                    toolchain.pythonPath == null &&
                    OutputRecommendationEngine.isPythonCommand(command)
                ) {
                    pythonWasmRunner.executePythonCommand(
                        command = command,
                        workingDir = workingDir,
                        project = root
                    ) { tag, message, type ->
                        fatalLogs.add(
                            OutputLogEntry(
                                tag = tag,
                                message = message,
                                type = type
                            )
                        )
                        appendOutputLog(tag, message, type)
                    }
                } else {
                    ProjectExecutionEngine.executeShellCommand(
                        command = resolvedCommand,
                        workingDir = workingDir,
                        project = root,
                        toolchain = toolchain,
                        onLog = { entry: OutputLogEntry ->
                            fatalLogs.add(entry)
                            appendOutputLog(entry.tag, entry.message, entry.type)
                        },
                        onWorkingDirChanged = { dir: String ->
                            _outputWorkingDir.value = dir
                        }
                    )
                }

                // Refresh the project profile and check the run for a recommendation
                val refreshedProfile = ProjectExecutionEngine.detectProjectProfile(
                    projectId = profile.projectId,
                    projectName = profile.projectName,
                    root = root
                )
                // The profile is re-detected after each command, since builds or installs may have
                // changed the project.
                _outputProfile.value = refreshedProfile
                val apks = refreshedProfile.existingApks
                // An empty list keeps the previously recorded APK rather than clearing it.
                if (apks.isNotEmpty()) {
                    _builtApkFile.value = apks.first()
                }
                val recommendation = OutputRecommendationEngine.analyzeFailure(
                    command,
                    exitCode,
                    refreshedProfile,
                    fatalLogs,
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
                // Runs on success, failure and cancellation, so the running flag never stays set
                // after the body exits.
                _isOutputRunning.value = false
            }
        }
    }

    /**
     * Hiding keeps the recommendation so `reopenRecommendationPopup` can show it again.
     */
    fun dismissRecommendationPopup(clearCompletely: Boolean = false) {
        _showRecommendationPopup.value = false
        if (clearCompletely) {
            _activeRecommendation.value = null
        }
    }

    /**
     * Does nothing if no recommendation is stored.
     */
    fun reopenRecommendationPopup() {
        if (_activeRecommendation.value != null) {
            _showRecommendationPopup.value = true
        }
    }

}
