/*
 * Counts and flags for what a backup restore brought back, plus the backup's date; optional
 * categories default to zero or false.
 */
package dev.sydenix.opencodex.data.local

data class BackupRestoreSummary(
    val projectsRestored: Int,
    val filesRestored: Int,
    val snippetsRestored: Int,
    val apiKeysRestored: Int = 0,
    val githubRestored: Boolean = false,
    val preferencesRestored: Boolean = false,
    val backupDate: String,
    val freeAiUnlockRestored: Boolean = false,
    val customEndpointsRestored: Int = 0
)
