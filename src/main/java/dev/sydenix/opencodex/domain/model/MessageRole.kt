/*
 * Names who a message comes from: user, assistant or system.
 */
package dev.sydenix.opencodex.domain.model

enum class MessageRole {
    USER,
    ASSISTANT,
    SYSTEM
}
