/*
 * Holds commit author identity and signing settings.
 */
package dev.sydenix.opencodex.data.github

data class GitSigningConfig(
    val isSigningEnabled: Boolean,
    val authorName: String,
    val authorEmail: String,
    val signingKeyId: String
)
