package dev.sydenix.opencodex.data.ai

/**
 * How a proposed edit is applied to a file; reported in [PatchApplyResult.editKind].
 */
enum class EditKind {
    /** The proposal targets a new file. */
    NEW_FILE,
    /** Whole-content replacement. */
    FULL_REPLACEMENT,
    /** SEARCH/REPLACE blocks. */
    SEARCH_REPLACE_PATCH,
    /** Unified-diff hunks. */
    UNIFIED_DIFF_PATCH,
    /** Merged into an existing file. */
    SURGICAL_MERGE,
    /** A snippet without anchors in the existing file. */
    UNANCHORED_SNIPPET
}
