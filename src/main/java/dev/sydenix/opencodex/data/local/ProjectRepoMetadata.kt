/*
 * Per-project repository link, whose branch defaults to "main" and whose baseline hashes start
 * empty.
 */
package dev.sydenix.opencodex.data.local

data class ProjectRepoMetadata(
    val projectId: String,
    val linkedOwnerRepo: String = "",
    val defaultBranch: String = "main",
    val baselineHashes: Map<String, String> = emptyMap()
)
