/*
 * Changed and full lists of string pairs, with a flag for whether a baseline exists.
 */
package dev.sydenix.opencodex.data.local

data class ProjectGitHubFilesResult(
    val changedFiles: List<Pair<String, String>>,
    val allFiles: List<Pair<String, String>>,
    val hasBaseline: Boolean
)
