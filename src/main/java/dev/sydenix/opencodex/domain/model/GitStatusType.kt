package dev.sydenix.opencodex.domain.model

/**
 * A file change carries exactly one of these values, so no combined staged-and-modified state
 * exists.
 */
enum class GitStatusType {
    UNTRACKED,
    MODIFIED,
    STAGED, // Staged and ready to be committed
    UNMODIFIED
}
