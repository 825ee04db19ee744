/*
 * Holds one chat message as an immutable value, with its role, text, optional attached code, and
 * status flags.
 */
package dev.sydenix.opencodex.domain.model

/**
 * The timestamp default is read at construction time, so copy() keeps the original value.
 */
data class AiMessage(
    val id: String,
    val role: MessageRole,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val attachedCodeSnippet: String? = null,
    val attachedFileName: String? = null,
    val isStreaming: Boolean = false,
    val isError: Boolean = false,
    val repoScopeActive: Boolean = false
)
