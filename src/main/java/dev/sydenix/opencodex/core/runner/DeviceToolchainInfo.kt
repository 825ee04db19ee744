/*
 * Holds the path of each tool found on the device, null when absent, and derives which local build
 * routes are possible from which paths are set.
 */
package dev.sydenix.opencodex.core.runner

data class DeviceToolchainInfo(
    val shellPath: String?,
    val javaPath: String?,
    val kotlincPath: String?,
    val gradlePath: String?,
    val aapt2Path: String?,
    val d8Path: String?,
    val apksignerPath: String?,
    val pythonPath: String?,
    val nodePath: String?,
    val clangPath: String?,
    val gitPath: String?,
    val androidSdkPath: String? = null
) {
    /**
     * Blank counts as missing here, whereas the other paths are only null-checked.
     */
    val hasLocalAndroidSdk: Boolean get() = !androidSdkPath.isNullOrBlank()
    val canCompileLocalGradleApk: Boolean get() = javaPath != null && gradlePath != null && hasLocalAndroidSdk
    /**
     * Needs no SDK path, unlike the Gradle route above.
     */
    val canCompileLocalStandaloneApk: Boolean get() = kotlincPath != null && d8Path != null && apksignerPath != null

    /**
     * Omits aapt2, d8 and apksigner.
     */
    fun summaryTags(): List<Pair<String, Boolean>> = listOf(
        "sh" to (shellPath != null),
        "java" to (javaPath != null),
        "kotlinc" to (kotlincPath != null),
        "gradle" to (gradlePath != null),
        "sdk" to hasLocalAndroidSdk,
        "python3" to (pythonPath != null),
        "node" to (nodePath != null),
        "clang" to (clangPath != null),
        "git" to (gitPath != null)
    )
}
