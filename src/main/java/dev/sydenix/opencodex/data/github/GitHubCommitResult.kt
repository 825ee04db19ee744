/*
 * Carries a commit SHA, with file SHA and commit URL possibly null.
 */
package dev.sydenix.opencodex.data.github

data class GitHubCommitResult(val commitSha: String, val fileSha: String?, val commitUrl: String?)
