/*
 * Reports whether an edit applied, with its merged text, kind and applied-hunk count.
 */
package dev.sydenix.opencodex.data.ai

data class PatchApplyResult(
    val success: Boolean, val mergedContent: String, val editKind: EditKind,
    val message: String, val hunksApplied: Int = 0
)
