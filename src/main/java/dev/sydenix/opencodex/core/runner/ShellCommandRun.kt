/*
 * Runs one command line for an interactive terminal. `cd`, `pwd` and `help` are answered
 * in-process through onLog, and `cd` also goes through onWorkingDirChanged. Every other command is
 * passed to a shell with `-c`. While that child runs it is registered in
 * ProjectExecutionEngine.activeProcess, and its output is pumped into onLog. The result is 0 for a
 * handled built-in, 1 for a failed cd, the child's exit code, or -1 when starting or running it
 * throws.
 */
package dev.sydenix.opencodex.core.runner

import java.io.File
import kotlinx.coroutines.coroutineScope

/**
 * Handles built-in shell commands (pwd, cd, help) and runs
 * free-form shell commands through `ProcessBuilder`, injecting the
 * resolved PATH, HOME and TERM into the child environment.
 */
internal class ShellCommandRun(
    private val rawCommand: String,
    private val projectRoot: File,
    private val workingDir: File,
    private val onWorkingDirChanged: suspend (File) -> Unit,
    private val onLog: suspend (OutputLogEntry) -> Unit,
    private val toolchain: DeviceToolchainInfo,
) {
    suspend fun execute(): Int {
        val command = rawCommand.trim()
        if (command.isEmpty()) return 0

        // Only a bare "cd" or "cd " followed by an argument counts, so a command such as "cdx"
        // falls through to the shell.
        if (command == "cd" || command.startsWith("cd ")) {
            val target = command.removePrefix("cd").trim()
            val newDir = when {
                // An empty target or "~" means projectRoot, not the user's home directory.
                target.isEmpty() || target == "~" -> projectRoot
                // Absolute paths are used as given. Relative ones are canonicalized against
                // workingDir, so ".." from /a/b becomes /a.
                target.startsWith("/") -> File(target)
                else -> File(workingDir, target).canonicalFile
            }
            // If the target is missing or is a file, the working directory stays unchanged and 1
            // is returned.
            return if (newDir.exists() && newDir.isDirectory) {
                onWorkingDirChanged(newDir)
                onLog(
                    OutputLogEntry(
                        tag = "SHELL",
                        message = "Working directory: ${newDir.absolutePath}",
                        level = LogLevel.INFO,
                    )
                )
                0
            } else {
                onLog(
                    OutputLogEntry(
                        tag = "SHELL",
                        message = "cd: no such directory: $target",
                        level = LogLevel.STDERR,
                    )
                )
                1
            }
        }

        // This is an exact match, so "pwd -P" is run by the shell instead.
        if (command == "pwd") {
            onLog(
                OutputLogEntry(
                    tag = "STDOUT",
                    message = workingDir.absolutePath,
                    level = LogLevel.STDOUT,
                )
            )
            return 0
        }

        if (command == "help") {
            val helpText = buildString {
                appendLine("OpenCodex Interactive Terminal Commands:")
                appendLine("  • Built-ins: cd <dir>, pwd, clear, help, preview <file.html>")
                appendLine("  • Files: ls -la, cat < file>, mkdir <dir>, find . -maxdepth 3")
                append("  • Detected Runtimes: ")
                // Each tag is shown as its name plus "[READY]" or "[--]", with two spaces between
                // tags.
                append(toolchain.summaryTags().joinToString("  ") { (name, active) -> "$name${if (active) "[READY]" else "[--]"}" })
            }
            onLog(
                OutputLogEntry(
                    tag = "HELP",
                    message = helpText,
                    level = LogLevel.INFO,
                )
            )
            return 0
        }

        // Free-form shell command.
        val shell = toolchain.shellPath ?: "/system/bin/sh"
        val startedAt = System.currentTimeMillis()
        return try {
            // If workingDir has since been deleted, the child starts in projectRoot.
            val builder = ProcessBuilder(shell, "-c", command)
                .directory(if (workingDir.exists()) workingDir else projectRoot)
            // Merge the existing PATH with the engine's extra search directories.
            builder.environment().apply {
                val existing = this["PATH"].orEmpty()
                // Blank entries are dropped and duplicates are kept only at their first position.
                // For example, "/a::/b" plus an extra "/b" gives "/a:/b".
                val pathParts = existing.split(File.pathSeparatorChar) +
                    ProjectExecutionEngine.extraSearchDirs
                put("PATH", pathParts.filter { it.isNotBlank() }.distinct().joinToString(File.pathSeparator))
                put("HOME", projectRoot.absolutePath)
                put("TERM", "xterm-256color")
            }
            val process = builder.start()
            // The process is registered before output is pumped, so it can be reached while still
            // running.
            ProjectExecutionEngine.activeProcess.set(process)
            // coroutineScope does not return until every coroutine started inside it has finished.
            coroutineScope {
                pumpProcessOutput(process, onLog)
            }
            val exitCode = process.waitFor()
            // The slot is cleared only if it still holds this process, so a process registered
            // later is left alone.
            ProjectExecutionEngine.activeProcess.compareAndSet(process, null)
            val durationMs = System.currentTimeMillis() - startedAt
            onLog(
                OutputLogEntry(
                    tag = "EXIT",
                    message = "Process finished with exit code $exitCode ($durationMs" + "ms)",
                    level = if (exitCode == 0) LogLevel.SUCCESS else LogLevel.STDERR,
                )
            )
            exitCode
        } catch (error: Exception) {
            // Any exception, including one from start(), clears the slot and yields -1.
            ProjectExecutionEngine.activeProcess.set(null)
            onLog(
                OutputLogEntry(
                    tag = "EXEC",
                    message = "Command failed: ${error.localizedMessage ?: error.javaClass.simpleName}",
                    level = LogLevel.STDERR,
                )
            )
            -1
        }
    }
}
