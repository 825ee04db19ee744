/*
 * Holds one search string and one replacement string as an immutable value.
 */
package dev.sydenix.opencodex.data.ai

internal data class SearchReplaceHunk(
    val search: String,
    val replace: String
)
