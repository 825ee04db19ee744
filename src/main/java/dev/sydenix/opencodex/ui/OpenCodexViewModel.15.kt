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
import dev.sydenix.opencodex.core.runner.PythonWasmRunnerHost
import dev.sydenix.opencodex.core.runner.RecommendationKind
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    private val _outputProfile = MutableStateFlow<ProjectExecutionProfile?>(null)
    private val _deviceToolchain = MutableStateFlow<DeviceToolchainInfo?>(null)
    private val _isOutputRunning = MutableStateFlow(false)
    private val _activeRecommendation = MutableStateFlow<OutputRecommendation?>(null)
    private val _showRecommendationPopup = MutableStateFlow(false)

    val pythonWasmRunner = PythonWasmRunnerHost(application)

    // WebAssembly & Python Runtime execution state
    private val _isInstallingRecommendation = MutableStateFlow(false)
    private val _pythonWasmEnabled = MutableStateFlow(false)

    /**
     * This holds the job started by the last install, so a new install can cancel it.
     */
    private var activeOutputJob: Job? = null

    // Quotes a single argument for POSIX shell so it is passed through as one literal word
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    // Installs the active recommendation's packages and reruns the failed command on success
    fun installRecommendedPackagesAndRerun() {
        // Without a recommendation or a profile, nothing changes, and the popup stays as it is.
        val rec = _activeRecommendation.value ?: return
        val profile = _outputProfile.value ?: return
        val projectRoot = File(profile.rootPath)

        // Close the popup before installing
        _showRecommendationPopup.value = false

        // Only one output job runs at a time, so any running command or install is cancelled
        // before this one starts.
        activeOutputJob?.cancel()
        activeOutputJob = viewModelScope.launch {
            _isInstallingRecommendation.value = true
            _isOutputRunning.value = true
            var success = false

            try {
                appendOutputLog("RECOMMEND", "Installing recommended packages: ${rec.packagesToInstall.joinToString(", ")}...", LogLevel.STEP)

                // The toolchain is probed again on every install, so pythonPath reflects the
                // current device state rather than an earlier probe.
                val currentToolchain = ProjectExecutionEngine.probeDeviceToolchain()
                _deviceToolchain.value = currentToolchain

                when (rec.kind) {
                    RecommendationKind.PYTHON_RUNTIME_AND_PACKAGES -> {
                        val pkgBinary = ProjectExecutionEngine.findExecutable("pkg")
                        // The Termux "pkg" path is used only when the binary exists and the
                        // WebAssembly fallback was not requested. In every other case the
                        // WebAssembly runner installs the packages.
                        if (pkgBinary != null && !rec.usesWasmFallback) {
                            // Termux environment detected! Use native Termux package manager "pkg"
                            val installCmd = buildString {
                                append("pkg install -y python")
                                // Python and pip names are dropped because "pkg install python"
                                // already provides them. Only the remaining names are passed to
                                // pip.
                                val extraPkgs = rec.packagesToInstall.filter { it != "python" && it != "python3" && it != "pip" && it != "pip3" }
                                if (extraPkgs.isNotEmpty()) {
                                    // With "&&", pip runs only if the pkg step succeeds. The
                                    // combined exit code is nonzero if either step fails.
                                    append(" && pip install ${extraPkgs.joinToString(" ") { shellQuote(it) }}")
                                }
                            }
                            val exitCode = ProjectExecutionEngine.executeShellCommand(
                                command = installCmd,
                                cwd = projectRoot,
                                projectRoot = projectRoot,
                                toolchain = currentToolchain,
                                onOutputLine = { line -> appendOutputLog("PKG", line, LogLevel.STDOUT) },
                                onErrorLine = { }
                            )
                            
                            // Refresh toolchain info after the install
                            _deviceToolchain.value = ProjectExecutionEngine.probeDeviceToolchain()
                            success = (exitCode == 0)
                        } else {
                            // No pkg binary or WebAssembly fallback requested: use the WebAssembly runner
                            val result = pythonWasmRunner.installPackages(rec.packagesToInstall) { tag, msg, lvl ->
                                appendOutputLog(tag, msg, lvl)
                            }
                            // The WebAssembly runtime is enabled only after a successful install
                            // through it.
                            if (result.isSuccess) {
                                _pythonWasmEnabled.value = true
                                success = true
                            } else {
                                appendOutputLog("RECOMMEND", "Install failed: ${result.exceptionOrNull()?.message ?: "Unknown error"}", LogLevel.STDERR)
                            }
                        }
                    }
                    RecommendationKind.PYTHON_PACKAGES, RecommendationKind.PYTHON_PIP -> {
                        // A missing python binary or a requested fallback routes to the
                        // WebAssembly runner.
                        val pythonBinary = currentToolchain.pythonPath
                        if (pythonBinary != null && !rec.usesWasmFallback) {
                            // Native pip env
                            val installLogs = mutableListOf<OutputLogEntry>()
                            // The builder runs ensurepip as a side effect before computing the
                            // arguments, so pip is bootstrapped before the install command below
                            // runs. Its exit code is ignored, and a failed ensurepip shows up only
                            // as a failing pip install.
                            val pipArgs = buildString {
                                if (rec.kind == RecommendationKind.PYTHON_PIP) {
                                    // Trigger ensurepip dynamically
                                    ProjectExecutionEngine.executeShellCommand(
                                        command = "\"$pythonBinary\" -m ensurepip --upgrade",
                                        cwd = projectRoot,
                                        projectRoot = projectRoot,
                                        toolchain = currentToolchain,
                                        onOutputLine = { line -> appendOutputLog("ENSUREPIP", line, LogLevel.STDOUT) },
                                        onErrorLine = { }
                                    )
                                }
                                
                                val actualPackages = rec.packagesToInstall.filter {
                                    it != "python" && it != "python3" && it != "pip" && it != "pip3"
                                }
                                
                                // Check if requirements.txt exists in project root
                                val requirementsTxt = File(projectRoot, "requirements.txt")
                                // requirements.txt is used only when filtering left no explicit
                                // packages. Named packages take precedence over the file.
                                if (requirementsTxt.exists() && actualPackages.isEmpty()) {
                                    append("-r requirements.txt")
                                } else {
                                    append(actualPackages.joinToString(" ") { shellQuote(it) })
                                }
                            }.ifBlank { "pip" }

                            // Execute native pip install. Capture logs to handle externally-managed environments.
                            val exitCode = ProjectExecutionEngine.executeShellCommand(
                                command = "\"$pythonBinary\" -m pip install $pipArgs",
                                cwd = projectRoot,
                                projectRoot = projectRoot,
                                toolchain = currentToolchain,
                                onOutputLine = { line ->
                                    installLogs.add(OutputLogEntry(tag = "PIP", message = line, level = LogLevel.STDOUT))
                                    appendOutputLog("PIP", line, LogLevel.STDOUT)
                                },
                                onErrorLine = { }
                            )
                            
                            // If externally-managed env error occurs, retry in a project sandbox venv
                            if (exitCode == 0) {
                                success = true
                            } else {
                                // Fallback for managed environments: create and populate a project-local .venv
                                var venvSuccess = false
                                // Only stdout lines are captured, because onErrorLine discards
                                // stderr. The managed-environment marker is therefore detected
                                // only when it reaches stdout.
                                val isManagedError = installLogs.any { it.message.contains("externally-managed-environment", ignoreCase = true) }
                                
                                if (isManagedError) {
                                    appendOutputLog(
                                        tag = "PIP",
                                        message = "Creating project .venv sandbox for package install...",
                                        level = LogLevel.STEP
                                    )
                                    
                                    // This runs with cwd set to the project root, so ".venv" and
                                    // "-r requirements.txt" resolve inside the project. The "&&"
                                    // skips the pip step if venv creation fails. The pip arguments
                                    // are the same ones used in the first attempt.
                                    val venvExecutionExitCode = ProjectExecutionEngine.executeShellCommand(
                                        command = "\"$pythonBinary\" -m venv .venv && .venv/bin/pip install $pipArgs",
                                        cwd = projectRoot,
                                        projectRoot = projectRoot,
                                        toolchain = currentToolchain,
                                        onOutputLine = { line -> appendOutputLog("VENV", line, LogLevel.STDOUT) },
                                        onErrorLine = { }
                                    )
                                    
                                    if (venvExecutionExitCode == 0) {
                                        venvSuccess = true
                                    }
                                }
                                // A failure that is not a managed-environment error leaves success
                                // false, and no venv is attempted.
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
                    RecommendationKind.NODE_PACKAGES -> {
                        // Execute native npm install
                        val installCmd = "npm install ${rec.packagesToInstall.joinToString(" ") { shellQuote(it) }}"
                        val exitCode = ProjectExecutionEngine.executeShellCommand(
                            command = installCmd,
                            cwd = projectRoot,
                            projectRoot = projectRoot,
                            toolchain = currentToolchain,
                            onOutputLine = { line -> appendOutputLog("NPM", line, LogLevel.STDOUT) },
                            onErrorLine = { }
                        )
                        success = (exitCode == 0)
                    }
                }

                if (success) {
                    // The recommendation is cleared only on success, so a failed install leaves it
                    // available to retry.
                    _activeRecommendation.value = null
                    appendOutputLog("AUTO-RERUN", "Packages installed! Re-running '${rec.failedCommand}'...", LogLevel.SUCCESS)
                }
            } finally {
                _isInstallingRecommendation.value = false
                _isOutputRunning.value = false
            }

            // The rerun happens outside try/finally, after the flags are cleared.
            // runTerminalCommand therefore starts with the running flag false. Cancellation or an
            // exception skips the rerun.
            if (success) {
                // Run the actual original command that failed!
                runTerminalCommand(rec.failedCommand)
            }
        }
    }
    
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
            val success = ProjectExecutionEngine.scaffoldAndroidApk(projectRoot)
            if (success) {
                appendOutputLog(
                    tag = tag,
                    message = "Android project scaffolded successfully! Ready for compile.",
                    level = LogLevel.SUCCESS
                )
                // On success the profile is marked as having an APK builder and its suggested
                // command is replaced, so the next run offers the compile step.
                _outputProfile.value = profile.copy(
                    hasAndroidApkBuilder = true, 
                    suggestedRunCommand = "Compile Android APK"
                )
            } else {
                appendOutputLog(
                    tag = tag,
                    message = "Failed to scaffold Android project.",
                    level = LogLevel.STDERR
                )
            }
            // The running flag is cleared on both the success and the failure branch.
            _isOutputRunning.value = false
        }
    }
}
