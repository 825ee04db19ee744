/*
 * Inspects a project folder on disk and reports several things about it: which stack it looks
 * like, which languages and entry files it has, which APKs already exist and which shell commands
 * to suggest. It also finds tool binaries on the device, runs a text-based check of Kotlin/Android
 * sources and config, and writes any missing Gradle, manifest and activity files. It returns a CI
 * workflow template, runs shell commands through ShellCommandRun on the IO dispatcher, and starts
 * install or share intents for an APK through FileProvider. The three project walks share the
 * ignoredDirs pruning. The entries that validation reports in missingConfig are the same files
 * that scaffoldAndroidApkConfig writes when they are absent. The only mutable state is
 * activeProcess.
 */
package dev.sydenix.opencodex.core.runner

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A singleton whose functions work directly on the file system and process environment; apart from
 * activeProcess it keeps no state between calls.
 */
object ProjectExecutionEngine {

    /**
     * Directory names pruned during every project walk, matched by bare name at any depth, so a
     * nested folder called build is skipped too; the root itself is always entered even if its
     * name is in this set.
     */
    private val ignoredDirs = setOf(".git", ".gradle", "build", ".idea", "node_modules", "__pycache__")

    /**
     * Scan the project directory to detect what kind of project it is,
     * list runnable targets, and suggest quick commands.
     */
    fun detectProjectProfile(
        projectId: String,
        projectName: String,
        projectDir: File
    ): ProjectExecutionProfile {
        // A missing path or a regular file gives an empty GENERAL profile with generic commands
        // instead of throwing.
        if (!projectDir.exists() || !projectDir.isDirectory) {
            return ProjectExecutionProfile(
                projectId = projectId,
                projectName = projectName,
                rootPath = projectDir.absolutePath,
                stack = ProjectStack.GENERAL,
                detectedLanguages = emptyList(),
                kotlinFileCount = 0,
                totalFileCount = 0,
                hasGradleWrapper = false,
                hasGradleBuildFile = false,
                hasAndroidManifest = false,
                entryFiles = emptyList(),
                existingApks = emptyList(),
                quickCommands = listOf("pwd", "ls -la", "help")
            )
        }

        val allFiles = mutableListOf<File>()
        val apks = mutableListOf<File>()

        // onEnter prunes ignored folders before descending; APKs are split off so they never count
        // toward totalFileCount or the extension statistics.
        projectDir.walkTopDown()
            .onEnter { dir ->
                dir == projectDir || !ignoredDirs.contains(dir.name)
            }
            .forEach { file ->
                if (file.isFile) {
                    // The APK test ignores case, while the extension counts below are
                    // case-sensitive.
                    if (file.extension.equals("apk", ignoreCase = true)) {
                        apks += file
                    } else {
                        allFiles += file
                    }
                }
            }

        // Also scan build outputs for APKs found elsewhere
        val buildDir = File(projectDir, "build/outputs")
        // The walk above prunes every build folder, so APKs under the root build/outputs are only
        // reached by this explicit scan; the absolute-path check keeps an APK from being listed
        // twice.
        if (buildDir.exists()) {
            buildDir.walkTopDown()
                .filter { it.isFile && it.extension.equals("apk", ignoreCase = true) }
                .forEach { apk ->
                    if (apks.none { it.absolutePath == apk.absolutePath }) apks += apk
                }
        }
        // Same scan for the app module's outputs; build folders of other modules are not searched.
        val appBuildDir = File(projectDir, "app/build/outputs")
        if (appBuildDir.exists()) {
            appBuildDir.walkTopDown()
                .filter { it.isFile && it.extension.equals("apk", ignoreCase = true) }
                .forEach { apk ->
                    if (apks.none { it.absolutePath == apk.absolutePath }) apks += apk
                }
        }

        // Keys are exact extensions, so Main.KT counts under KT and not under kt.
        val byExt = allFiles.groupingBy { it.extension }.eachCount()
        // Paths are relative to the root with forward slashes, so the endsWith and equality checks
        // below behave alike whatever separator the platform uses.
        val relPaths = allFiles.map { it.relativeTo(projectDir).path.replace('\\', '/') }

        val hasGradleWrapper = File(projectDir, "gradlew").exists()
        // Matched by suffix, so a build file in any module counts; a Groovy settings.gradle alone
        // does not set this flag.
        val hasGradleBuild = relPaths.any {
            it.endsWith("build.gradle.kts") || it.endsWith("build.gradle") || it.endsWith("settings.gradle.kts")
        }
        val hasAndroidManifest = relPaths.any { it.endsWith("AndroidManifest.xml") }
        // Only a package.json at the root matches, since the whole relative path must equal the
        // name.
        val hasPackageJson = relPaths.any { it == "package.json" }
        // Each flag is true when at least one file with that extension was counted; a missing map
        // key counts as zero.
        val hasKt = (byExt["kt"] ?: 0) > 0
        val hasKts = (byExt["kts"] ?: 0) > 0
        val hasPy = (byExt["py"] ?: 0) > 0
        val hasHtml = (byExt["html"] ?: 0) > 0
        val hasJs = ((byExt["js"] ?: 0) + (byExt["mjs"] ?: 0) + (byExt["ts"] ?: 0)) > 0
        val hasC = ((byExt["c"] ?: 0) + (byExt["cpp"] ?: 0) + (byExt["cc"] ?: 0)) > 0
        val hasSh = (byExt["sh"] ?: 0) > 0
        val hasCss = (byExt["css"] ?: 0) > 0

        // The first true branch wins, so order sets priority: one .kt file plus index.html gives
        // KOTLIN_ANDROID, and index.html plus main.py gives WEB.
        val stack = when {
            hasKt || (hasGradleBuild && hasAndroidManifest) || (hasKts && hasGradleBuild) ->
                ProjectStack.KOTLIN_ANDROID
            hasHtml -> ProjectStack.WEB
            hasPy || relPaths.any { it == "requirements.txt" || it == "pyproject.toml" } ->
                ProjectStack.PYTHON
            // This branch is reached only when no HTML exists; .ts and .mjs files also set hasJs.
            hasPackageJson || (hasJs && !hasHtml) -> ProjectStack.NODE_JS
            hasC -> ProjectStack.C_CPP
            hasSh -> ProjectStack.SHELL
            else -> ProjectStack.GENERAL
        }

        // Languages are listed in a fixed order, independent of the chosen stack.
        val languages = buildList {
            if (hasKt || hasKts) add("Kotlin")
            if (hasGradleBuild) add("Gradle")
            if (hasAndroidManifest) add("Android XML")
            if (hasPy) add("Python")
            if (hasHtml) add("HTML")
            if (hasCss) add("CSS")
            if (hasJs) add("JavaScript")
            if (hasC) add("C/C++")
            if (hasSh) add("Shell")
        }.distinct()

        // Candidates are matched by bare file name in any folder.
        val entryCandidates = setOf(
            "Main.kt", "MainActivity.kt", "AndroidManifest.xml", "build.gradle.kts", "build.gradle",
            "main.py", "app.py", "index.html", "index.js", "server.js", "app.js",
            "main.c", "main.cpp", "run.sh", "start.sh", "package.json"
        )
        // Keeps at most six matches in walk order, so later candidates in large trees are dropped.
        val entryFiles = relPaths.filter { rel ->
            val fileName = rel.substringAfterLast('/')
            entryCandidates.contains(fileName)
        }.take(6)

        // Each stack builds its own list from the first matching path in walk order; for example,
        // WEB with only src/index.html gives "preview src/index.html" then "ls -la".
        val commands = when (stack) {
            ProjectStack.KOTLIN_ANDROID -> buildList {
                // The Gradle build command is offered only when a gradlew file sits at the root.
                if (hasGradleWrapper) add("./gradlew assembleDebug")
                add("ls -la")
                add("find . -name '*.kt' -maxdepth 4")
                add("java -version")
            }
            ProjectStack.WEB -> buildList {
                // Prefers an index.html anywhere, then any .html, then the literal name; WEB
                // always has some .html because hasHtml chose it.
                val indexFile = relPaths.firstOrNull { it.endsWith("index.html") } ?: relPaths.firstOrNull { it.endsWith(".html") } ?: "index.html"
                add("preview $indexFile")
                val mainJs = relPaths.firstOrNull { it.endsWith(".js") }
                if (mainJs != null) add("node $mainJs")
                add("ls -la")
            }
            ProjectStack.PYTHON -> buildList {
                // Prefers main.py or app.py by suffix, then any .py; a Python stack detected only
                // through requirements.txt or pyproject.toml may have no .py, leaving only the
                // version and listing commands.
                val mainPy = relPaths.firstOrNull { it.endsWith("main.py") || it.endsWith("app.py") } ?: relPaths.firstOrNull { it.endsWith(".py") }
                if (mainPy != null) add("python3 $mainPy")
                add("python3 --version")
                add("ls -la")
            }
            ProjectStack.NODE_JS -> buildList {
                val mainJs = relPaths.firstOrNull { it.endsWith("index.js") || it.endsWith("app.js") || it.endsWith("server.js") } ?: relPaths.firstOrNull { it.endsWith(".js") }
                if (mainJs != null) add("node $mainJs")
                // npm test is offered only for a root package.json.
                if (hasPackageJson) add("npm test")
                add("node --version")
                add("ls -la")
            }
            ProjectStack.C_CPP -> buildList {
                // .cc files set hasC but are never picked here, so a .cc-only project gets just
                // "ls -la".
                val mainC = relPaths.firstOrNull { it.endsWith(".c") || it.endsWith(".cpp") }
                if (mainC != null) {
                    // A .cpp source selects the C++ driver and anything else the C driver; the
                    // binary is written as app_bin in the working directory.
                    val cc = if (mainC.endsWith(".cpp")) "clang++" else "clang"
                    add("$cc $mainC -o app_bin && ./app_bin")
                }
                add("ls -la")
            }
            ProjectStack.SHELL -> buildList {
                val main = relPaths.firstOrNull { it.endsWith(".sh") }
                if (main != null) add("sh $main")
                add("ls -la")
            }
            ProjectStack.GENERAL -> listOf("ls -la", "pwd", "find . -maxdepth 3", "help")
        }

        // APKs are sorted newest first by modification time; kotlinFileCount adds .kts scripts to
        // .kt sources.
        return ProjectExecutionProfile(
            projectId = projectId,
            projectName = projectName,
            rootPath = projectDir.absolutePath,
            stack = stack,
            detectedLanguages = languages,
            kotlinFileCount = (byExt["kt"] ?: 0) + (byExt["kts"] ?: 0),
            totalFileCount = allFiles.size,
            hasGradleWrapper = hasGradleWrapper,
            hasGradleBuildFile = hasGradleBuild,
            hasAndroidManifest = hasAndroidManifest,
            entryFiles = entryFiles,
            existingApks = apks.sortedByDescending { it.lastModified() },
            quickCommands = commands
        )
    }

    /**
     * Probe which development tools are available on this device.
     */
    fun probeDeviceToolchain(): DeviceToolchainInfo {
        // Each lookup rescans PATH and the extra directories; nothing is cached between calls.
        fun findBin(name: String): String? = findExecutable(name)

        // Fallbacks: bash when there is no sh, python when there is no python3, and gcc stored in
        // clangPath when there is no clang; a field stays null when neither binary is found.
        val shell = findBin("sh") ?: findBin("bash")
        val java = findBin("java")
        val kotlinc = findBin("kotlinc")
        val gradle = findBin("gradle")
        val aapt2 = findBin("aapt2")
        val d8 = findBin("d8")
        val apksigner = findBin("apksigner")
        val python = findBin("python3") ?: findBin("python")
        val node = findBin("node")
        val clang = findBin("clang") ?: findBin("gcc")
        val git = findBin("git")

        return DeviceToolchainInfo(
            shellPath = shell,
            javaPath = java,
            kotlincPath = kotlinc,
            gradlePath = gradle,
            aapt2Path = aapt2,
            d8Path = d8,
            apksignerPath = apksigner,
            pythonPath = python,
            nodePath = node,
            clangPath = clang,
            gitPath = git,
            androidSdkPath = findAndroidSdkPath()
        )
    }

    /**
     * Environment variables take priority over the fixed paths. The first candidate that is not
     * blank and exists on disk is returned, even an empty folder. The result is null when none
     * matches.
     */
    fun findAndroidSdkPath(): String? {
        val candidates = listOf(
            System.getenv("ANDROID_HOME"),
            System.getenv("ANDROID_SDK_ROOT"),
            "/data/data/com.termux/files/home/android-sdk",
            "/data/data/com.termux/files/usr/share/android-sdk",
            "/opt/android-sdk"
        )
        return candidates.firstOrNull { !it.isNullOrBlank() && File(it).exists() }
    }

    /**
     * Searched after every PATH entry, so a binary found through PATH wins over one here.
     */
    internal val extraSearchDirs = listOf(
        "/data/data/com.termux/files/usr/bin",
        "/data/data/com.termux/files/usr/sbin",
        "/system/bin",
        "/system/xbin",
        "/vendor/bin",
        "/usr/local/bin",
        "/usr/bin",
        "/bin"
    )

    /**
     * Splits PATH on the platform separator, appends the extra folders, and drops repeats while
     * keeping first-seen order. It returns the first regular, executable file with the exact name.
     * For example, PATH "/a:/usr/bin" searches /a, then /usr/bin, then the extra folders without
     * repeating /usr/bin.
     */
    fun findExecutable(binaryName: String): String? {
        val pathDirs = System.getenv("PATH")
            ?.split(File.pathSeparatorChar)
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        val allDirs = (pathDirs + extraSearchDirs).distinct()
        for (dir in allDirs) {
            val candidate = File(dir, binaryName)
            // A directory or a non-executable file with the same name is passed over and the
            // search continues.
            if (candidate.exists() && candidate.isFile && candidate.canExecute()) {
                return candidate.absolutePath
            }
        }
        return null
    }

    /**
     * Runs the detailed validation without requiring Android Gradle config and returns
     * whether the sources are free of syntax errors, together with the log entries.
     */
    fun validateKotlinAndroidProject(projectDir: File): Pair<Boolean, List<OutputLogEntry>> {
        // With config not required, missing Gradle or manifest files only warn, so the Boolean is
        // true exactly when no code errors were counted, and an invalid manifest counts as one.
        val detailed = validateKotlinAndroidDetailed(projectDir, requireGradleAndroidConfig = false)
        return (!detailed.hasCodeSyntaxErrors) to detailed.logs
    }

    fun validateKotlinAndroidDetailed(
        projectDir: File,
        requireGradleAndroidConfig: Boolean = true
    ): KotlinApkValidationResult {
        val logs = mutableListOf<OutputLogEntry>()
        if (!projectDir.exists() || !projectDir.isDirectory) {
            logs += OutputLogEntry(tag = "SCAN", message = "Workspace directory missing: ${projectDir.absolutePath}", level = LogLevel.STDERR)
            // The flags follow the same positional order as the final return (canBuild,
            // hasCodeErrors, hasMissingConfig): a missing workspace cannot build and is reported
            // as a code error.
            return KotlinApkValidationResult(
                false,
                true,
                false,
                logs = logs
            )
        }

        // Same pruning as detectProjectProfile, so files under any build folder are not checked.
        val allFiles = projectDir.walkTopDown()
            .onEnter { dir -> dir == projectDir || !ignoredDirs.contains(dir.name) }
            .filter { it.isFile }
            .toList()

        // .kts scripts count here and keep the list non-empty, but only .kt files get the
        // delimiter check below.
        val ktFiles = allFiles.filter { it.extension == "kt" || it.extension == "kts" }
        val gradleFiles = allFiles.filter { it.name == "build.gradle.kts" || it.name == "build.gradle" }
        val settingsGradle = allFiles.filter { it.name == "settings.gradle.kts" || it.name == "settings.gradle" }
        val manifestFiles = allFiles.filter { it.name == "AndroidManifest.xml" }

        logs += OutputLogEntry(tag = "SCAN", message = "Found ${ktFiles.size} Kotlin/KTS file(s), ${gradleFiles.size} Gradle build file(s), and ${manifestFiles.size} AndroidManifest.xml file(s).", level = LogLevel.INFO)

        // An empty source set is treated as a code error and stops validation before the config
        // checks run.
        if (ktFiles.isEmpty()) {
            logs += OutputLogEntry(tag = "CODE-ERROR", message = "No .kt source files found to compile.", level = LogLevel.STDERR)
            return KotlinApkValidationResult(
                false,
                true,
                false,
                logs = logs
            )
        }

        var codeErrorCount = 0
        var hasAnyActivity = false
        var hasMain = false

        // Each file is read whole; a file that cannot be read becomes empty text, which passes the
        // balance check.
        ktFiles.forEach { file ->
            val rel = file.relativeTo(projectDir).path.replace('\\', '/')
            val content = runCatching { file.readText(Charsets.UTF_8) }.getOrDefault("")
            // Activity detection is plain substring matching, so a name that appears only in a
            // comment or string still counts.
            if (content.contains("ComponentActivity") || content.contains("AppCompatActivity") || content.contains(": Activity(") || content.contains("android.app.Activity")) {
                hasAnyActivity = true
            }
            if (content.contains("fun main(")) hasMain = true

            if (file.extension == "kt") {
                // Deltas are openers minus closers; each non-zero delta adds one error, so one
                // file can add two.
                val (braceDelta, parenDelta) = countDelimitersOutsideStrings(content)
                if (braceDelta != 0) {
                    codeErrorCount++
                    logs += OutputLogEntry(tag = "CODE-ERROR", message = "Syntax check: Unbalanced curly braces (delta=$braceDelta) in $rel", level = LogLevel.STDERR)
                }
                if (parenDelta != 0) {
                    codeErrorCount++
                    logs += OutputLogEntry(tag = "CODE-ERROR", message = "Syntax check: Unbalanced parentheses (delta=$parenDelta) in $rel", level = LogLevel.STDERR)
                }
                // Only a fully balanced file gets a verified entry, with its line count.
                if (braceDelta == 0 && parenDelta == 0) {
                    logs += OutputLogEntry(tag = "KOTLIN", message = "Verified $rel (${content.lines().size} lines)", level = LogLevel.STDOUT)
                }
            }
        }

        // Detect missing Android project configuration files
        val missingConfig = mutableListOf<String>()
        // Either settings variant satisfies this check, but the reported name is always the
        // Kotlin-script one.
        if (settingsGradle.isEmpty()) missingConfig += "settings.gradle.kts"
        // The app module is recognised by any build file, in any module, whose text contains the
        // application plugin id.
        val appModuleOrBuild = gradleFiles.firstOrNull { f ->
            val c = runCatching { f.readText(Charsets.UTF_8) }.getOrDefault("")
            c.contains("com.android.application")
        }
        if (gradleFiles.isEmpty() || appModuleOrBuild == null) {
            missingConfig += "app/build.gradle.kts (com.android.application)"
        }
        // A missing manifest is a config gap, not a code error; its log level follows
        // requireGradleAndroidConfig, like the PROJECT-CONFIG entry.
        if (manifestFiles.isEmpty()) {
            missingConfig += "app/src/main/AndroidManifest.xml"
            logs += OutputLogEntry(tag = "AAPT2", message = "No AndroidManifest.xml found — standalone Kotlin entrypoints require Android app wrapper for APK packaging.", level = if (requireGradleAndroidConfig) LogLevel.STDERR else LogLevel.WARN)
        } else {
            // Only the first manifest in walk order is checked, and only for the two tags as
            // substrings; failing this counts as a code error.
            val m = runCatching { manifestFiles.first().readText(Charsets.UTF_8) }.getOrDefault("")
            if (!m.contains("<manifest")) { codeErrorCount++; logs += OutputLogEntry(tag = "CODE-ERROR", message = "Invalid AndroidManifest.xml: missing <manifest> root element.", level = LogLevel.STDERR) }
            else if (!m.contains("<application")) { codeErrorCount++; logs += OutputLogEntry(tag = "CODE-ERROR", message = "Invalid AndroidManifest.xml: missing <application> element.", level = LogLevel.STDERR) }
        }

        // A missing entry point only warns and never affects canBuild.
        if (!hasAnyActivity && !hasMain) {
            logs += OutputLogEntry(tag = "SCAN", message = "Warning: No Android Activity or fun main() entrypoint detected.", level = LogLevel.WARN)
        }

        val hasMissingConfig = missingConfig.isNotEmpty()
        if (hasMissingConfig) {
            // The wording depends on whether code errors were already logged; the entry is logged
            // at error level only when config is required.
            val prefix = if (codeErrorCount == 0) "Your Kotlin source syntax is valid, but Gradle cannot build an .apk without Android build files:" else "Additionally, this workspace is missing Android Gradle APK configuration files:"
            logs += OutputLogEntry(tag = "PROJECT-CONFIG", message = "$prefix Missing ${missingConfig.joinToString(", ")}. Tap 'Add Android APK Config' above or ask AI Debugger to scaffold them.", level = if (requireGradleAndroidConfig) LogLevel.STDERR else LogLevel.WARN)
        } else if (codeErrorCount == 0 && !hasAnyActivity && hasMain) {
            logs += OutputLogEntry(tag = "SCAN", message = "Note: Found fun main() without an Android Activity class; ensure your AndroidManifest.xml declares an exported launcher Activity.", level = LogLevel.WARN)
        }

        val hasCodeErrors = codeErrorCount > 0
        // Example: no code errors and a missing settings file gives canBuild true when config is
        // not required and false when it is; any code error always blocks.
        val canBuild = !hasCodeErrors && !(requireGradleAndroidConfig && hasMissingConfig)

        return KotlinApkValidationResult(
            canBuild,
            hasCodeErrors,
            hasMissingConfig,
            missingConfig,
            logs
        )
    }

    /**
     * Scans Kotlin/Android project structure and automatically creates standard
     * APK configuration files (app/src/main/AndroidManifest.xml, app/build.gradle.kts,
     * top-level settings.gradle.kts, build.gradle.kts, gradle.properties).
     */
    fun scaffoldAndroidApkConfig(projectName: String, projectDir: File): List<String> {
        // Each file below is written only when neither its Kotlin-script nor its Groovy variant
        // exists, so reruns keep user files. The returned list names just the files written by
        // this call.
        if (!projectDir.exists()) projectDir.mkdirs()
        val created = mutableListOf<String>()
        
        // Lowercases, keeps only a-z and 0-9, cuts to 18 chars, and falls back to "app". For
        // example, "My Cool App!" gives "mycoolapp", and "3D Viewer" gives "3dviewer", which
        // becomes "app3dviewer" on the next line because a package segment cannot start with a
        // digit.
        val sanitized = projectName.lowercase().replace(Regex("[^a-z0-9]"), "").take(18).ifBlank { "app" }
        val safePkg = if (sanitized.first().isDigit()) "app$sanitized" else sanitized
        val namespace = "com.opencodex.$safePkg"
        // Double quotes are removed so the name cannot end the generated string literals early; a
        // blank name falls back to a default.
        val displayName = projectName.replace("\"", "").ifBlank { "OpenCodexApp" }
        // The name as text in a Kotlin string literal ($ and \ escaped) and in an XML attribute.
        val kotlinName = displayName.replace("\\", "\\\\").replace("$", "\\$")
        val xmlName = displayName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        // 1. top-level settings.gradle.kts
        val settingsKts = File(projectDir, "settings.gradle.kts")
        val settingsGroovy = File(projectDir, "settings.gradle")
        if (!settingsKts.exists() && !settingsGroovy.exists()) {
            // trimIndent removes the raw string's shared indentation before the trailing newline
            // is added; include(":app") links the root to the module written in step 4.
            settingsKts.writeText("""
                pluginManagement {
                    repositories {
                        google()
                        mavenCentral()
                        gradlePluginPortal()
                    }
                }
                dependencyResolutionManagement {
                    repositoriesMode.set(RepositoriesMode.FAIL_ON_PROJECT_REPOS)
                    repositories {
                        google()
                        mavenCentral()
                    }
                }
                rootProject.name = "$kotlinName"
                include(":app")
                """.trimIndent() + "\n")
            created += "settings.gradle.kts"
        }

        // 2. top-level build.gradle.kts
        val buildKts = File(projectDir, "build.gradle.kts")
        val buildGroovy = File(projectDir, "build.gradle")
        if (!buildKts.exists() && !buildGroovy.exists()) {
            // Plugin versions are declared here with apply false, and app/build.gradle.kts applies
            // them by id alone.
            buildKts.writeText("""
                plugins {
                    id("com.android.application") version "8.7.3" apply false
                    id("org.jetbrains.kotlin.android") version "2.0.21" apply false
                }
                """.trimIndent() + "\n")
            created += "build.gradle.kts"
        }

        // 3. gradle.properties
        val gradleProps = File(projectDir, "gradle.properties")
        if (!gradleProps.exists()) {
            gradleProps.writeText("""
                org.gradle.jvmargs=-Xmx2048m -Dfile.encoding=UTF-8
                android.useAndroidX=true
                kotlin.code.style=official
                android.nonTransitiveRClass=true
                """.trimIndent() + "\n")
            created += "gradle.properties"
        }

        // 4. app/build.gradle.kts
        val appDir = File(projectDir, "app")
        val appBuildKts = File(appDir, "build.gradle.kts")
        val appBuildGroovy = File(appDir, "build.gradle")
        // Creating app/ first matters because writeText cannot create missing parent folders.
        if (!appBuildKts.exists() && !appBuildGroovy.exists()) {
            appBuildKts.parentFile?.mkdirs()
            // The sanitised namespace is used both as namespace and as applicationId, so it must
            // form a valid package name, which the steps above make sure of.
            appBuildKts.writeText("""
                plugins {
                    id("com.android.application")
                    id("org.jetbrains.kotlin.android")
                }

                android {
                    namespace = "$namespace"
                    compileSdk = 35

                    defaultConfig {
                        applicationId = "$namespace"
                        minSdk = 24
                        targetSdk = 35
                        versionCode = 1
                        versionName = "1.0"
                    }

                    buildTypes {
                        release {
                            isMinifyEnabled = false
                        }
                    }

                    compileOptions {
                        sourceCompatibility = JavaVersion.VERSION_17
                        targetCompatibility = JavaVersion.VERSION_17
                    }

                    kotlinOptions {
                        jvmTarget = "17"
                    }
                }

                dependencies {
                    implementation("androidx.core:core-ktx:1.15.0")
                    implementation("androidx.appcompat:appcompat:1.7.0")
                    implementation("com.google.android.material:material:1.12.0")
                }
                """.trimIndent() + "\n")
            created += "app/build.gradle.kts"
        }

        // 5. AndroidManifest.xml
        val manifestFile = File(appDir, "src/main/AndroidManifest.xml")
        if (!manifestFile.exists()) {
            // The label uses the XML-escaped name; ".MainActivity" resolves against the namespace,
            // which matches the class written in step 6.
            manifestFile.parentFile?.mkdirs()
            manifestFile.writeText("""
                <?xml version="1.0" encoding="utf-8"?>
                <manifest xmlns:android="http://schemas.android.com/apk/res/android">
                    <application
                        android:allowBackup="true"
                        android:label="$xmlName"
                        android:theme="@style/Theme.MaterialComponents.DayNight.DarkActionBar">
                        <activity
                            android:name=".MainActivity"
                            android:exported="true">
                            <intent-filter>
                                <action android:name="android.intent.action.MAIN" />
                                <category android:name="android.intent.category.LAUNCHER" />
                            </intent-filter>
                        </activity>
                    </application>
                </manifest>
                """.trimIndent() + "\n")
            created += "app/src/main/AndroidManifest.xml"
        }

        // 6. Scaffold a default MainActivity if no Android Activity exists
        val hasActivity = projectDir.walkTopDown()
            .onEnter { dir -> dir == projectDir || !ignoredDirs.contains(dir.name) }
            .any { it.isFile && it.extension == "kt" && (
                runCatching { it.readText(Charsets.UTF_8) }.getOrDefault("").let { c ->
                    c.contains("ComponentActivity") || c.contains("AppCompatActivity") || c.contains(": Activity(")
                }
            )}
        // The class goes under app/src/main/java in the namespace folders, for example
        // com/opencodex/mycoolapp/MainActivity.kt, and an existing file there is never replaced.
        if (!hasActivity) {
            val pkgPath = namespace.replace('.', '/')
            val activityFile = File(appDir, "src/main/java/$pkgPath/MainActivity.kt")
            if (!activityFile.exists()) {
                activityFile.parentFile?.mkdirs()
                // The title uses kotlinName, whose escaped backslashes and dollar signs stop the
                // generated literal from being read as an escape or template.
                activityFile.writeText("""
                    package $namespace

                    import android.os.Bundle
                    import android.widget.LinearLayout
                    import android.widget.TextView
                    import androidx.appcompat.app.AppCompatActivity

                    class MainActivity : AppCompatActivity() {
                        override fun onCreate(savedInstanceState: Bundle?) {
                            super.onCreate(savedInstanceState)
                            val layout = LinearLayout(this).apply {
                                orientation = LinearLayout.VERTICAL
                                setPadding(48, 64, 48, 48)
                            }
                            val titleView = TextView(this).apply {
                                text = "$kotlinName"
                                textSize = 22f
                            }
                            val subtitleView = TextView(this).apply {
                                text = "Built with OpenCodex APK Compiler"
                                textSize = 14f
                                setPadding(0, 16, 0, 0)
                            }
                            layout.addView(titleView)
                            layout.addView(subtitleView)
                            setContentView(layout)
                        }
                    }
                    """.trimIndent() + "\n")
                created += "app/src/main/java/$pkgPath/MainActivity.kt"
            }
        }

        return created
    }

    /**
     * A single left-to-right scan where at most one comment or string state is active; delimiters
     * count only in plain code. Braces inside string templates are skipped along with their
     * string. Example: "fun a() { // }" returns (1, 0).
     */
    private fun countDelimitersOutsideStrings(code: String): Pair<Int, Int> {
        var braces = 0
        var parens = 0
        var i = 0
        var inSingleQuote = false
        var inDoubleQuote = false
        var inTripleDoubleQuote = false
        var inLineComment = false
        var inBlockComment = false

        while (i < code.length) {
            val char = code[i]
            val nextChar = code.getOrNull(i + 1)
            val afterNextChar = code.getOrNull(i + 2)

            // A line comment ends at the newline, which is consumed along with it.
            if (inLineComment) {
                if (char == '\n') inLineComment = false
                i++
                continue
            }

            if (inBlockComment) {
                if (char == '*' && nextChar == '/') {
                    inBlockComment = false
                    i += 2
                } else {
                    i++
                }
                continue
            }

            // Raw strings have no escapes, so only a closing triple quote ends them.
            if (inTripleDoubleQuote) {
                if (char == '"' && nextChar == '"' && afterNextChar == '"') {
                    inTripleDoubleQuote = false
                    i += 3
                } else {
                    i++
                }
                continue
            }

            // A backslash skips itself and the next char, so an escaped quote does not end the
            // literal.
            if (inSingleQuote) {
                when (char) {
                    '\\' -> i += 2 // Skip escaped character
                    '\'' -> { inSingleQuote = false; i++ }
                    else -> i++
                }
                continue
            }

            if (inDoubleQuote) {
                when (char) {
                    '\\' -> i += 2 // Skip escaped character
                    '"' -> { inDoubleQuote = false; i++ }
                    else -> i++
                }
                continue
            }

            // Normal code block
            when (char) {
                '/' -> {
                    if (nextChar == '/') {
                        inLineComment = true
                        i += 2
                    } else if (nextChar == '*') {
                        inBlockComment = true
                        i += 2
                    } else {
                        i++
                    }
                }
                '"' -> {
                    // Three quotes open a raw string; a single quote mark opens a normal string.
                    if (nextChar == '"' && afterNextChar == '"') {
                        inTripleDoubleQuote = true
                        i += 3
                    } else {
                        inDoubleQuote = true
                        i++
                    }
                }
                '\'' -> {
                    inSingleQuote = true
                    i++
                }
                '{' -> { braces++; i++ }
                '}' -> { braces--; i++ }
                '(' -> { parens++; i++ }
                ')' -> { parens--; i++ }
                else -> i++
            }
        }
        // Positive values mean more openers than closers; for example, a file one "}" short
        // returns braces 1.
        return Pair(braces, parens)
    }

    /**
     * Default GitHub Actions CI/CD workflow YAML template for building Android Kotlin APKs.
     */
    fun defaultAndroidBuildWorkflowYaml(projectName: String): String {
        // The project name is inserted into the workflow title as given. Steps choose the wrapper
        // or the fixed Gradle version at run time by checking for gradlew. The upload step fails
        // the job when no APK is produced.
        return """
        # OpenCodex APK Builder v2
        name: Build APK ($projectName)

        on:
          workflow_dispatch:

        jobs:
          build-apk:
            runs-on: ubuntu-latest
            steps:
              - name: Checkout repository
                uses: actions/checkout@v4

              - name: Set up JDK 17
                uses: actions/setup-java@v4
                with:
                  distribution: 'temurin'
                  java-version: '17'

              - name: Setup Android SDK & accept licenses
                uses: android-actions/setup-android@v3
                continue-on-error: true

              - name: Setup Gradle (with wrapper)
                if: hashFiles('gradlew') != ''
                uses: gradle/actions/setup-gradle@v4

              - name: Setup Gradle (no wrapper)
                if: hashFiles('gradlew') == ''
                uses: gradle/actions/setup-gradle@v4
                with:
                  gradle-version: '8.9'

              - name: Grant gradlew execute permission
                run: |
                  if [ -f "./gradlew" ]; then
                    chmod +x ./gradlew
                  fi

              - name: Compile Kotlin & Build Debug APK
                run: |
                  if [ -f "./gradlew" ]; then
                    ./gradlew assembleDebug --stacktrace --no-daemon
                  else
                    gradle assembleDebug --stacktrace --no-daemon
                  fi

              - name: Upload APK Artifact
                uses: actions/upload-artifact@v4
                with:
                  name: opencodex-debug-apk
                  path: "**/build/outputs/apk/**/*.apk"
                  if-no-files-found: error
    """.trimIndent() + "\n"
    }

    /**
     * Holds at most one process; because stopActiveProcess takes and clears it in one atomic step,
     * two concurrent stops never destroy the same process.
     */
    internal val activeProcess = AtomicReference<Process?>(null)

    /**
     * The default toolchain is probed on the caller's thread before the switch to the IO
     * dispatcher, and again on every call that omits it. The Int comes from
     * ShellCommandRun.execute.
     */
    suspend fun executeShellCommand(
        rawCommand: String,
        workingDir: File,
        projectRoot: File,
        toolchain: DeviceToolchainInfo = probeDeviceToolchain(),
        onLog: suspend (OutputLogEntry) -> Unit,
        onWorkingDirChanged: suspend (File) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        runShellCommand(
            rawCommand = rawCommand,
            projectRoot = projectRoot,
            currentWorkingDir = workingDir,
            onWorkingDirChanged = onWorkingDirChanged,
            onLog = onLog,
            toolchain = toolchain
        )
    }

    /**
     * Creates a fresh ShellCommandRun for each command, mapping the named arguments onto its
     * positional constructor.
     */
    private suspend fun runShellCommand(
        rawCommand: String,
        projectRoot: File,
        currentWorkingDir: File,
        onWorkingDirChanged: suspend (File) -> Unit,
        onLog: suspend (OutputLogEntry) -> Unit,
        toolchain: DeviceToolchainInfo
    ): Int = ShellCommandRun(rawCommand, projectRoot, currentWorkingDir, onWorkingDirChanged, onLog, toolchain).execute()

    fun stopActiveProcess() {
        // Clearing the slot first means a second call, or a call with nothing running, returns at
        // once.
        val proc = activeProcess.getAndSet(null) ?: return
        try {
            // destroy asks the process to end; destroyForcibly follows only if it is still alive
            // right afterwards; any exception is ignored.
            proc.destroy()
            if (proc.isAlive) proc.destroyForcibly()
        } catch (error: Exception) {
        }
    }

    fun launchApkInstallIntent(context: Context, apkFile: File): Boolean {
        return try {
            // The authority must match a FileProvider registered as packageName.fileprovider; any
            // exception, such as a file outside its configured paths, makes the function return
            // false.
            val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting from a context that is not an Activity, and the read
                // grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
            true
        } catch (error: Exception) {
            false
        }
    }

    fun shareApkIntent(context: Context, apkFile: File): Boolean {
        return try {
            // Uses the same content URI scheme as installation; true means the chooser was
            // launched, not that sharing finished.
            val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/vnd.android.package-archive"
                putExtra(Intent.EXTRA_STREAM, apkUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK goes on the chooser, the intent actually started, while the read grant
            // stays on the inner send intent.
            context.startActivity(Intent.createChooser(intent, "Share Compiled APK").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (error: Exception) {
            false
        }
    }
}
