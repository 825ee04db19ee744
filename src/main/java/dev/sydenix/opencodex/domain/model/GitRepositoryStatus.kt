/*
 * Captures a repository's state: whether it is initialized, its branch, file changes grouped by
 * status, and its commits.
 */
package dev.sydenix.opencodex.domain.model

data class GitRepositoryStatus(
    val isInitialized: Boolean,
    val currentBranch: String = "main",
    val stagedFiles: List<GitFileChange> = emptyList(),
    val modifiedFiles: List<GitFileChange> = emptyList(),
    val untrackedFiles: List<GitFileChange> = emptyList(),
    val commits: List<GitCommit> = emptyList()
)
