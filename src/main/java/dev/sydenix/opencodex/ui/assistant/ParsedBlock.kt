/*
 * Holds one text segment, flagged as code, with optional language and file path.
 */
package dev.sydenix.opencodex.ui.assistant

data class ParsedBlock(
    val text: String,
    val isCode: Boolean,
    val language: String = "",
    val targetFilePath: String? = null,
)
