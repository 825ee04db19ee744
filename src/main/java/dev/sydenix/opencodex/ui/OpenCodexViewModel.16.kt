package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.ProjectExecutionEngine
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.data.github.GitHubService
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.data.local.ProjectRepoMetadataManager
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// This file shows part of the class OpenCodexViewModel: the method that compiles a Kotlin
// project into an APK, first locally and then through GitHub Actions when needed.
// Members used here and declared in other parts of the class:
//   fun appendOutputLog(tag: String, message: String, level: LogLevel)
class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    lateinit var preferencesManager: PreferencesManager
        private set
    lateinit var gitHubService: GitHubService
        private set
    lateinit var projectRepoMetadataManager: ProjectRepoMetadataManager
        private set

    private var activeOutputJob: Job? = null

    private val _outputProfile = MutableStateFlow<ProjectExecutionProfile?>(null)

    // Build toolchain
    private val _deviceToolchain = MutableStateFlow(DeviceToolchainInfo())

    private val _isOutputRunning = MutableStateFlow(false)
    private val _builtApkFile = MutableStateFlow<File?>(null)
    private val _outputProjectRepoMeta = MutableStateFlow<ProjectRepoMetadata?>(null)
    private val _lastOutputAction = MutableStateFlow<OutputLastAction?>(null)

    fun compileKotlinProjectToApk(overrideOwnerRepo: String?, customToken: String?) {
        // With no profile loaded this is a no-op. The running job and all state are left
        // untouched.
        val profile = _outputProfile.value ?: return
        val projectRoot = File(profile.rootPath)
        _lastOutputAction.value = OutputLastAction.CompileApk
        // Only one build runs at a time. A new request cancels the previous job before starting.
        activeOutputJob?.cancel()
        activeOutputJob = viewModelScope.launch {
            _isOutputRunning.value = true
            // Cleared at the start so an APK from an earlier build is not offered while this one
            // runs or after it fails.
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
                val validation = ProjectExecutionEngine.validateKotlinAndroidDetailed(projectRoot, true)
                validation.logs.forEach { entry ->
                    appendOutputLog(entry.tag, entry.message, entry.level)
                }
                // The message depends on which checks failed: syntax or manifest errors, missing
                // Gradle config (with the missing items listed), or both.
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

                val hasSdk = toolchain.hasLocalAndroidSdk || localPropsSdk != null
                val gradlewFile = File(projectRoot, "gradlew")
                // The wrapper path needs a Java path and an SDK, which can come from either the
                // probe or local.properties. System Gradle needs the probe's approval and a build
                // file. If neither holds, the value is null and the build goes straight to Cloud
                // CI.
                val localCommand = if (profile.hasGradleWrapper && toolchain.javaPath != null && hasSdk) {
                    "./gradlew assembleDebug --no-daemon"
                } else if (toolchain.canCompileLocalGradleApk && profile.hasGradleBuildFile) {
                    "gradle assembleDebug --no-daemon"
                } else {
                    null
                }

                if (localCommand != null) {
                    if (profile.hasGradleWrapper) {
                        // The build runs ./gradlew directly, which requires the execute bit. The
                        // Boolean result is ignored.
                        gradlewFile.setExecutable(true)
                    }
                    appendOutputLog("GRADLE", "Executing local build: $localCommand", LogLevel.STEP)
                    val localLogs = mutableListOf<OutputLogEntry>()
                    val code = ProjectExecutionEngine.executeShellCommand(
                        localCommand,
                        projectRoot,
                        projectRoot,
                        toolchain,
                        { entry ->
                            localLogs.add(entry)
                            appendOutputLog(entry.tag, entry.message, entry.level)
                        },
                        { }
                    )
                    // The profile is re-detected whatever the exit code, so existingApks reflects
                    // files the build just wrote.
                    val updatedProfile = ProjectExecutionEngine.detectProjectProfile(
                        profile.projectId,
                        profile.projectName,
                        projectRoot
                    )
                    _outputProfile.value = updatedProfile
                    if (code == 0 && updatedProfile.existingApks.isNotEmpty()) {
                        // When several APKs are present, the first listed is taken.
                        val apk = updatedProfile.existingApks.first()
                        _builtApkFile.value = apk
                        // Size is whole kilobytes via integer division, e.g. 1,536,000 bytes gives
                        // 1500 KB.
                        appendOutputLog(
                            "APK",
                            "APK compiled locally: ${apk.name} (${apk.length() / 1024L} KB)",
                            LogLevel.SUCCESS
                        )
                        return@launch
                    }
                    // Exit 0 with no APK ends here and does not fall back to Cloud CI.
                    if (code == 0) {
                        appendOutputLog(
                            "GRADLE",
                            "Gradle completed with exit code 0 but produced no .apk under build/outputs/apk.",
                            LogLevel.STDERR
                        )
                        return@launch
                    }
                    // Only a failure whose log mentions a missing SDK falls through to Cloud CI.
                    // Any other non-zero exit is treated as a code error and ends the build
                    // locally.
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
                    appendOutputLog(
                        "PROBE",
                        "On-device Android SDK/JDK not installed (java=${toolchain.javaPath ?: "missing"}, gradle=${toolchain.gradlePath ?: "missing"}, sdk=${toolchain.androidSdkPath ?: localPropsSdk ?: "missing"}).",
                        LogLevel.INFO
                    )
                }

                // Cloud CI path
                val meta = projectRepoMetadataManager.loadMetadata(profile.projectId)
                _outputProjectRepoMeta.value = meta
                // Precedence is the non-blank override first, then the linked repo from metadata.
                // A blank value counts as absent.
                val ownerRepoRaw = overrideOwnerRepo?.trim()?.takeIf { it.isNotBlank() }
                    ?: meta?.linkedOwnerRepo?.trim()?.takeIf { it.isNotBlank() }
                // Precedence is the non-blank custom token, then the stored token, whose current
                // value is read once.
                val effectiveToken = customToken?.trim()?.takeIf { it.isNotBlank() }
                    ?: preferencesManager.githubTokenFlow.first().takeIf { it.isNotBlank() }

                if (ownerRepoRaw == null || effectiveToken.isNullOrBlank()) {
                    appendOutputLog(
                        "INFO",
                        "To compile into a real .apk: tap 'Cloud CI' to link a GitHub repo + PAT, or install OpenJDK + Gradle + Android SDK in Termux.",
                        LogLevel.WARN
                    )
                    return@launch
                }

                // A null result means the input is not usable as an owner/repo pair, so nothing is
                // pushed or dispatched.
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
                // A missing or blank default branch falls back to "main" for the push, the
                // dispatch and the polling.
                val branch = meta?.defaultBranch?.takeIf { it.isNotBlank() } ?: "main"
                val workflowFileName = "opencodex-android-apk.yml"
                appendOutputLog(
                    "STEP 3",
                    "Routing APK compilation to GitHub Actions ($owner/$repo @ $branch)...",
                    LogLevel.STEP
                )
                val workflowLocalFile = File(projectRoot, ".github/workflows/$workflowFileName")
                val desiredWorkflow = ProjectExecutionEngine.defaultAndroidBuildWorkflowYaml(profile.projectName)
                val existingWorkflow = if (workflowLocalFile.exists()) {
                    runCatching { workflowLocalFile.readText(Charsets.UTF_8) }.getOrNull()
                } else {
                    null
                }
                // Write or upgrade the workflow unless the v2 builder is already present.
                if (existingWorkflow == null || !existingWorkflow.contains("OpenCodex APK Builder v2")) {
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

                val allFilesResult = projectRepoMetadataManager.collectProjectFilesForPush(
                    profile.projectId,
                    projectRoot,
                    emptyMap(),
                    emptySet()
                )
                // With no baseline every file is pushed. Otherwise only changed files are pushed,
                // and if nothing changed, all files are pushed again.
                val filesToPush = (
                    if (!allFilesResult.hasBaseline) {
                        allFilesResult.allFiles
                    } else {
                        allFilesResult.changedFiles.ifEmpty { allFilesResult.allFiles }
                    }
                    ).toMutableList()
                val wfRel = ".github/workflows/$workflowFileName"
                // The workflow file is always included so the dispatched workflow exists on the
                // branch even when the change set omits it. Because of this the list is never
                // empty below.
                if (filesToPush.none { it.first == wfRel }) {
                    filesToPush.add(wfRel to workflowLocalFile.readText(Charsets.UTF_8))
                }

                if (filesToPush.isNotEmpty()) {
                    appendOutputLog(
                        "GIT",
                        "Pushing ${filesToPush.size} workspace file(s) to GitHub ($owner/$repo @ $branch)...",
                        LogLevel.INFO
                    )
                    val pushRes = gitHubService.commitAndPushMultipleFiles(
                        owner,
                        repo,
                        filesToPush,
                        "build(apk): compile ${profile.projectName} via OpenCodex",
                        branch,
                        token = effectiveToken
                    )
                    // A failed push stops before dispatch, so the workflow never runs against
                    // stale remote sources.
                    if (pushRes.isFailure) {
                        appendOutputLog(
                            "GIT",
                            "Push failed: ${pushRes.exceptionOrNull()?.message}",
                            LogLevel.STDERR
                        )
                        return@launch
                    }
                    // Records the pushed files against this project, then reloads metadata so the
                    // exposed state matches.
                    projectRepoMetadataManager.recordPushSuccess(
                        profile.projectId,
                        "$owner/$repo",
                        branch,
                        filesToPush
                    )
                    _outputProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(profile.projectId)
                }

                // Captured before dispatching so that polling can skip runs that already existed.
                // If this were taken after the dispatch, the new run could be treated as the prior
                // one and never picked up. A failed lookup or a missing run gives 0L.
                val priorRunId = gitHubService.getLatestWorkflowRunStatus(
                    owner, repo, workflowFileName, effectiveToken, null, branch
                ).getOrNull()?.runId ?: 0L
                appendOutputLog("CI", "Dispatching GitHub Actions APK compiler workflow...", LogLevel.STEP)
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
                var completedRun: GitHubService.GitHubWorkflowRunStatus? = null
                var sawQueuedMessage = false
                // Up to 72 polls (attempts 1 through 72), each after a 5 s delay, so the wait is
                // capped at 360 s. The first poll happens 5 s after dispatch. If the loop ends
                // without a completed run, completedRun stays null and the timeout branch below
                // runs.
                for (attempt in 1 until 73) {
                    delay(5000L)
                    // Passing priorRunId limits the result to a run newer than the one seen before
                    // dispatch. A null result means no such run exists yet.
                    val runRes = gitHubService.getLatestWorkflowRunStatus(
                        owner, repo, workflowFileName, effectiveToken, priorRunId, branch
                    )
                    if (runRes.isSuccess) {
                        val run = runRes.getOrNull()
                        if (run == null) {
                            if (!sawQueuedMessage && attempt >= 1) {
                                sawQueuedMessage = true
                                appendOutputLog(
                                    "CI-RUN",
                                    "Waiting for GitHub Actions to assign a new build runner...",
                                    LogLevel.INFO
                                )
                            }
                        } else {
                            val snapshot = buildString {
                                append("Run #${run.runId}: ${run.status}")
                                run.jobs.forEach { job ->
                                    append(" | ${job.jobName}: ${job.stepsSummary.lastOrNull() ?: job.jobStatus}")
                                }
                            }
                            // A run is logged only when its status line changes, so repeated
                            // identical polls add no output.
                            if (snapshot != lastLoggedSnapshot) {
                                lastLoggedSnapshot = snapshot
                                appendOutputLog("CI-RUN", snapshot, LogLevel.INFO)
                            }
                            // A run counts as completed whatever its conclusion. Success versus
                            // failure is decided after the loop.
                            if (run.status.equals("completed", ignoreCase = true)) {
                                completedRun = run
                                break
                            }
                        }
                    } else {
                        // Poll errors are logged on the first attempt and then on every sixth
                        // attempt, which is at most once every 30 s.
                        if (attempt == 1 || attempt % 6 == 0) {
                            appendOutputLog(
                                "CI",
                                "Polling status notice: ${runRes.exceptionOrNull()?.message ?: "network error"}",
                                LogLevel.WARN
                            )
                        }
                    }
                }

                if (completedRun != null && completedRun.conclusion.equals("success", ignoreCase = true)) {
                    // The artifact is saved under the project's build outputs, e.g. project "Demo"
                    // gives build/outputs/apk/Demo-debug.apk.
                    val destApk = File(projectRoot, "build/outputs/apk/${profile.projectName}-debug.apk")
                    appendOutputLog(
                        "APK",
                        "Downloading compiled APK artifact from run #${completedRun.runId}...",
                        LogLevel.STEP
                    )
                    val dlRes = gitHubService.downloadApkArtifactFromRun(
                        owner, repo, completedRun.runId, destApk, effectiveToken
                    )
                    if (dlRes.isSuccess) {
                        val apk = dlRes.getOrThrow()
                        _builtApkFile.value = apk
                        // The profile is re-detected so the downloaded APK shows up in
                        // existingApks.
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
                    val failedJob = completedRun.failedJob
                    val failedStep = failedJob?.failedStepName ?: "Build step"
                    appendOutputLog(
                        "CI",
                        "GitHub Cloud APK build failed (conclusion=${completedRun.conclusion ?: "unknown"}, step='$failedStep', run=#${completedRun.runId}).",
                        LogLevel.STDERR
                    )
                    if (completedRun.htmlUrl.isNotBlank()) {
                        appendOutputLog("CI", "Workflow URL: ${completedRun.htmlUrl}", LogLevel.INFO)
                    }
                    // The log excerpt is fetched only for a failed job with a positive id.
                    if (failedJob != null && failedJob.jobId > 0L) {
                        appendOutputLog(
                            "CI",
                            "Fetching Gradle/Kotlin compiler error log from GitHub Actions...",
                            LogLevel.STEP
                        )
                        val logExcerptRes = gitHubService.fetchFailedJobLogExcerpt(
                            owner, repo, failedJob.jobId, effectiveToken
                        )
                        // A failed fetch and an empty log are handled the same way, both giving a
                        // warning with the step name.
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
                    appendOutputLog(
                        "CI",
                        "Timed out waiting for GitHub Actions build completion. Check GitHub Actions tab for run progress.",
                        LogLevel.WARN
                    )
                }
            } finally {
                // Runs on every exit path, including each return@launch, exceptions and
                // cancellation, so the running flag is always cleared.
                _isOutputRunning.value = false
            }
        }
    }
}
