package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.data.ai.EditKind
import dev.sydenix.opencodex.data.ai.PatchApplyResult
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.MessageRole
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the output panel's state: execution profile, logs, working directory, AI chat and the last
 * action. It starts build, debug and patch-apply work in viewModelScope.
 */
class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    private val _outputProfile = MutableStateFlow<ProjectExecutionProfile?>(null)
    private val _outputLogs = MutableStateFlow<List<OutputLogEntry>>(emptyList())
    private val _outputWorkingDir = MutableStateFlow("")
    private val _outputAiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    private val _isOutputAiGenerating = MutableStateFlow(false)
    private val _lastOutputAction = MutableStateFlow<OutputLastAction?>(null)

    private var activeOutputAiJob: Job? = null

    fun linkRepoAndBuildKotlinApk(
        ownerRepo: String,
        token: String?,
        branch: String = "main"
    ) {
        // Does nothing when no project profile is loaded.
        val profile = _outputProfile.value ?: return
        viewModelScope.launch {
            runLinkRepoAndBuildKotlinApk(token, this@OpenCodexViewModel, profile, ownerRepo, branch)
        }
    }

    fun debugOutputWithAi(customInstruction: String? = null) {
        val profile = _outputProfile.value ?: return
        val projectRoot = File(profile.rootPath)
        // Caps the context at the last 160 entries before the character limit is applied.
        val recentLogs = _outputLogs.value.takeLast(160)
        // Only decides which default prompt is used; all recent logs are sent either way, not just
        // these matches.
        val errorLogs = recentLogs.filter { log ->
            log.level == LogLevel.STDERR || log.level == LogLevel.WARN ||
            log.message.contains("error", ignoreCase = true) ||
            log.message.contains("exception", ignoreCase = true) ||
            log.message.contains("traceback", ignoreCase = true) ||
            log.message.contains("failed", ignoreCase = true)
        }

        val lastAction = _lastOutputAction.value
        val actionDesc = when (lastAction) {
            is OutputLastAction.CompileApk -> "Compile & Build APK (Kotlin/Android)"
            is OutputLastAction.RunCommand -> "Terminal command: `${lastAction.command}`"
            null -> if (profile.isKotlinApkMode) "Kotlin / Android workspace inspection" else "Terminal workspace inspection"
        }

        // A blank or whitespace-only instruction falls back to the default prompt.
        val prompt = customInstruction?.trim()?.takeIf { it.isNotBlank() }
            ?: if (errorLogs.isNotEmpty()) {
                "Debug the error(s) from $actionDesc and provide surgical code fixes."
            } else {
                "Inspect the recent output logs & workspace for issues or improvements."
            }

        val logsFormatted = if (recentLogs.isEmpty()) "(No output logs recorded yet)" else {
            recentLogs.joinToString("\n") { "[${it.timestamp}] [${it.level.name}] [${it.tag}] ${it.message}" }.let {
                // Keeps the newest tail of the log text, so the latest errors survive. For
                // example, 20,000 joined characters drop the first 4,000.
                if (it.length > 16_000) it.takeLast(16_000) else it
            }
        }

        val fullPrompt = buildString {
            appendLine(prompt)
            appendLine()
            appendLine("=== EXECUTION CONTEXT ===")
            appendLine("Project: ${profile.projectName}")
            appendLine("Detected Stack: ${profile.stack.label}")
            appendLine("Has Gradle Config: ${profile.hasGradleBuildFile}, Has AndroidManifest: ${profile.hasAndroidManifest}")
            appendLine("Last Action: $actionDesc")
            // A blank working directory falls back to the project root.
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

        // The chat shows only the short prompt, while fullPrompt with context and logs is what
        // gets sent.
        val userMsg = AiMessage(
            id = UUID.randomUUID().toString(),
            role = MessageRole.USER,
            content = prompt,
            projectName = profile.projectName,
            hasPatch = true
        )
        val assistantMsgId = UUID.randomUUID().toString()
        val placeholder = AiMessage(
            id = assistantMsgId,
            role = MessageRole.ASSISTANT,
            content = "",
            isStreaming = true,
            hasPatch = true
        )

        // The user message and an empty streaming placeholder are added before the job starts. The
        // job receives the placeholder's id (assistantMsgId) so it can fill it in.
        _outputAiMessages.value = _outputAiMessages.value + userMsg + placeholder
        _isOutputAiGenerating.value = true

        // Only one generation runs at a time. A new request cancels any job still running before
        // launching its own.
        activeOutputAiJob?.cancel()
        activeOutputAiJob = viewModelScope.launch {
            runDebugOutputWithAi(projectRoot, this@OpenCodexViewModel, fullPrompt, profile, assistantMsgId, userMsg)
        }
    }

    fun cancelOutputAiGeneration() {
        activeOutputAiJob?.cancel()
        activeOutputAiJob = null
        _isOutputAiGenerating.value = false
        val msgs = _outputAiMessages.value
        // Clears every streaming flag so no message is left shown as in progress after cancelling.
        _outputAiMessages.value = msgs.map { msg ->
            if (msg.isStreaming) msg.copy(isStreaming = false) else msg
        }
    }

    fun clearOutputAiChat() {
        // Stops the running job before emptying the list.
        cancelOutputAiGeneration()
        _outputAiMessages.value = emptyList()
    }

    fun applyOutputSingleFileFix(
        relativePath: String,
        aiCode: String,
        onApplied: (PatchApplyResult) -> Unit
    ) {
        // Without a project the callback gets a failed result at once, and no coroutine is
        // launched.
        val profile = _outputProfile.value ?: run {
            onApplied(PatchApplyResult(false, "", EditKind.UNANCHORED_SNIPPET, "No active output project"))
            return
        }
        viewModelScope.launch {
            runApplySingleFileFix(relativePath, this@OpenCodexViewModel, profile, aiCode, onApplied)
        }
    }

    fun applyAllOutputAiFixes(
        fileBlocks: List<Pair<String, String>>,
        rerunAfterApply: Boolean = false,
        onComplete: (appliedCount: Int, failedCount: Int, lastLog: String) -> Unit
    ) {
        val profile = _outputProfile.value ?: run {
            // Without a project every block is reported as failed.
            onComplete(0, fileBlocks.size, "No active project selected")
            return
        }
        viewModelScope.launch {
            runApplyAllOutputAiFixes(profile, fileBlocks, this@OpenCodexViewModel, onComplete, rerunAfterApply)
        }
    }

}
