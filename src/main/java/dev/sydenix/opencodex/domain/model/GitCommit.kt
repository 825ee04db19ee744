/*
 * Describes one commit; parentHash stays null unless given, and filesChangedCount defaults to
 * zero.
 */
package dev.sydenix.opencodex.domain.model

data class GitCommit(
    val hash: String,
    val author: String,
    val email: String,
    val timestamp: Long,
    val message: String,
    val parentHash: String? = null,
    val filesChangedCount: Int = 0
)
