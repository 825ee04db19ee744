/*
 * Suggests what to install after a failed run by matching the joined log text against fixed
 * patterns in a fixed order: a missing Python runtime, then a missing Python module (pip itself or
 * a package), then a missing npm module. The first rule that matches returns its recommendation,
 * and null means no suggestion. The object has no mutable state; its regexes and name map are
 * built once and only read.
 */
package dev.sydenix.opencodex.core.runner

/**
 * Reads the log of a failed run and proposes what to install before running the command again:
 * a missing Python module, pip itself, a missing Python runtime, or a missing npm package.
 */
object OutputRecommendationEngine {
    private val pythonBinaries = setOf("python", "python3", "pip", "pip3")
    /**
     * Only letters, digits and underscores are captured, so "No module named 'foo.bar'" yields
     * "foo", the top-level package.
     */
    private val missingPythonModule = Regex("""No module named '?([A-Za-z0-9_]+)""")
    /**
     * The first character may be neither a dot nor a quote, so relative requires such as './util'
     * never match.
     */
    private val missingNodeModule = Regex("""Cannot find module '([^'.][^']*)'""")
    /**
     * Case-insensitive and searched across the whole log, so any line containing "not found" is
     * enough.
     */
    private val commandNotFound = Regex("""(?i)(not found|No such file or directory|command not found)""")

    // Import names whose pip package is named otherwise.
    private val pipNames = mapOf("cv2" to "opencv-python", "PIL" to "pillow", "sklearn" to "scikit-learn", "yaml" to "pyyaml", "bs4" to "beautifulsoup4")

    /** True when the command's program is python, python3, pip or pip3 (also given as a path). */
    fun isPythonCommand(command: String): Boolean =
        command.trim().substringBefore(' ').trim('"', '\'').substringAfterLast('/') in pythonBinaries

    fun analyzeFailure(
        command: String,
        exitCode: Int,
        profile: ProjectExecutionProfile,
        logs: List<OutputLogEntry>,
        toolchain: DeviceToolchainInfo,
        pythonWasmEnabled: Boolean,
    ): OutputRecommendation? {
        // A zero exit code never gets a suggestion, even when the logs contain error text.
        if (exitCode == 0) return null
        // Stdout and stderr lines are joined in list order, and each regex takes its first hit
        // anywhere in this text.
        val text = logs.joinToString("\n") { it.message }
        val isPython = isPythonCommand(command)

        // This check runs first so that a missing interpreter is not reported as a missing module;
        // 127 is the shell's exit code for a command it cannot find.
        if (isPython && toolchain.pythonPath == null && !pythonWasmEnabled &&
            (exitCode == 127 || commandNotFound.containsMatchIn(text))
        ) {
            return OutputRecommendation(
                kind = RecommendationKind.PYTHON_RUNTIME_AND_PACKAGES,
                title = "Install Python",
                description = "No Python runtime was found on this device to run '$command'.",
                packagesToInstall = listOf("python"),
                failedCommand = command,
                installCommandPreview = "pkg install -y python",
            )
        }

        // Only the first missing module is reported; any later ones in the same log are ignored.
        val module = missingPythonModule.find(text)?.groupValues?.get(1)
        if (module != null) {
            // The WebAssembly runner installs with micropip when there is no native Python.
            val wasm = toolchain.pythonPath == null && pythonWasmEnabled
            return if (module == "pip") OutputRecommendation(
                kind = RecommendationKind.PYTHON_PIP,
                title = "Install pip",
                description = "Python has no pip module, so packages can't be installed.",
                packagesToInstall = listOf("pip"),
                failedCommand = command,
                installCommandPreview = "python3 -m ensurepip --upgrade",
                usesWasmFallback = wasm,
            ) else {
                // An unmapped import name such as "requests" is recommended under its own name.
                val pkg = pipNames[module] ?: module
                OutputRecommendation(
                    kind = RecommendationKind.PYTHON_PACKAGES,
                    title = "Install Python package $pkg",
                    description = "The run failed because Python could not import '$module'.",
                    packagesToInstall = listOf(pkg),
                    failedCommand = command,
                    installCommandPreview = if (wasm) "micropip.install('$pkg')" else "pip install $pkg",
                    usesWasmFallback = wasm,
                )
            }
        }

        // Unlike isPythonCommand, no path or quotes are stripped here, so "/usr/bin/node"
        // qualifies only when the project stack is NODE_JS.
        val program = command.trim().substringBefore(' ')
        val nodeModule = missingNodeModule.find(text)?.groupValues?.get(1)
        if (nodeModule != null && !nodeModule.startsWith("/") &&
            (program in setOf("node", "npm", "npx") || profile.stack == ProjectStack.NODE_JS)
        ) {
            // "lodash/fp" is installed as "lodash", "@scope/pkg/x" as "@scope/pkg".
            val pkg = nodeModule.split('/').take(if (nodeModule.startsWith("@")) 2 else 1).joinToString("/")
            return OutputRecommendation(
                kind = RecommendationKind.NODE_PACKAGES,
                title = "Install npm package $pkg",
                description = "The run failed because Node could not find the module '$nodeModule'.",
                packagesToInstall = listOf(pkg),
                failedCommand = command,
                installCommandPreview = "npm install $pkg",
            )
        }
        // Reached for failures that match no rule, such as a syntax error.
        return null
    }
}
