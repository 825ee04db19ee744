package dev.sydenix.opencodex.data.ai

/** A context snapshot of one repo. [formattedPromptContext] is the block meant for the AI prompt. */
data class RepoContext(
    val fileTreeString: String,
    val totalFiles: Int,
    val keyFilesSummary: String,
    val formattedPromptContext: String
)
