/*
 * Outcome of pre-build checks on a Kotlin APK project, with missing config items and logs.
 */
package dev.sydenix.opencodex.core.runner

data class KotlinApkValidationResult(
    val canAttemptBuild: Boolean,
    val hasCodeSyntaxErrors: Boolean,
    val missingAndroidGradleConfig: Boolean,
    val missingConfigItems: List<String> = emptyList(),
    val logs: List<OutputLogEntry> = emptyList()
)
