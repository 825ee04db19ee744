/*
 * Holds a GitHub account's profile details, including repository and follower counts.
 */
package dev.sydenix.opencodex.data.github

data class GitHubUser(
    val login: String,
    val name: String?,
    val avatarUrl: String?,
    val bio: String?,
    val publicRepos: Int,
    val followers: Int,
    val email: String?,
    val htmlUrl: String
)
