/*
 * Holds one repository's details; description is the only field allowed to be null.
 */
package dev.sydenix.opencodex.data.github

data class GitHubRepoInfo(
    val owner: String,
    val name: String,
    val fullName: String,
    val description: String?,
    val defaultBranch: String,
    val stars: Int,
    val isPrivate: Boolean,
    val htmlUrl: String,
)
