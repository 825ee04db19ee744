/*
 * Pairs one changed file's relative and absolute paths with its Git status.
 */
package dev.sydenix.opencodex.domain.model

data class GitFileChange(
    val relativePath: String,
    val absolutePath: String,
    val status: GitStatusType
)
