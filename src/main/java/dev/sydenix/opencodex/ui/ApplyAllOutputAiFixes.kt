/*
 * Applies a batch of AI file fixes to a profiled project using content read from disk, and logs
 * each outcome. Only when at least one fix was written does it sync storage, detect the execution
 * profile again and reload the tree of the active project. Counts and a summary then go to
 * onComplete. After that, if asked, it reruns the last output action or a default taken from the
 * profile.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.ProjectExecutionEngine
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.data.ai.AiCodePatcher

import java.io.File

internal suspend fun OpenCodexViewModel.applyAllOutputAiFixes(profile: ProjectExecutionProfile, fileBlocks: List<Pair<String, String>>, onComplete: (Int, Int, String) -> Unit, rerunAfterApply: Boolean) {
    val rootDir = File(profile.rootPath)
    var appliedCount = 0
    val messages = mutableListOf<String>()
    fileBlocks.forEach { (rawPath, aiCode) ->
        val cleanRel = rawPath.trim().trimStart().replace('\\', '/')
        val file = resolveTargetFile(profile.rootPath, cleanRel)
        // A path that is missing or is not a regular file is passed as null existing content, so
        // the patcher treats it as a new file.
        val existingContent = if (file.exists() && file.isFile) file.readText(Charsets.UTF_8) else null
        val patchResult = AiCodePatcher.applyPatch(existingContent, aiCode, cleanRel)
        if (patchResult.success) {
            file.parentFile?.mkdirs()
            file.writeText(patchResult.mergedContent, Charsets.UTF_8)
            appliedCount++
            appendOutputLog("AI-FIX", patchResult.message, LogLevel.SUCCESS)
        } else {
            appendOutputLog("AI-FIX", "Failed $cleanRel: ${patchResult.message}", LogLevel.WARN)
        }
        // Messages from both successes and failures are kept in order, but the summary uses only
        // the first one.
        messages.add(patchResult.message)
    }
    if (appliedCount > 0) {
        projectFileRepository.syncDiskToRoom(profile.projectId, rootDir)
        _outputProfile.value = ProjectExecutionEngine.detectProjectProfile(profile.projectId, profile.projectName, rootDir)
        if (_activeProjectId.value == profile.projectId) {
            loadProjectFiles(profile.rootPath, currentExpandedPaths.value)
        }
    }
    // Example: three blocks with two applied give "Applied 2/3 fix(es): " plus the first block's
    // message. An empty list gives "Applied 0/0 fix(es): " with no message.
    val summary = if (appliedCount == fileBlocks.size && appliedCount > 0) {
        "Applied $appliedCount AI fix(es) cleanly"
    } else {
        "Applied $appliedCount/${fileBlocks.size} fix(es): ${messages.firstOrNull().orEmpty()}"
    }
    onComplete(appliedCount, fileBlocks.size, summary)
    // No rerun happens when nothing was applied, even if rerunAfterApply is true.
    if (rerunAfterApply && appliedCount > 0) {
        when (val last = _lastOutputAction.value) {
            is OutputLastAction.RunCommand -> runTerminalCommand(last.command)
            is OutputLastAction.CompileApk -> compileKotlinProjectToApk()
            // With no recorded action, Kotlin APK mode compiles. Otherwise the first quick command
            // runs, and nothing runs if there are none.
            null -> {
                if (profile.isKotlinApkMode) compileKotlinProjectToApk()
                else if (profile.quickCommands.isNotEmpty()) {
                    runTerminalCommand(profile.quickCommands.first())
                }
            }
        }
    }
}
