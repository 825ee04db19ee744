package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.CustomAiEndpoint

/**
 * Outcome of converting a raw `curl` snippet into a [CustomAiEndpoint]. [detectedFieldsSummary] lists
 * the pieces that were recognised.
 */
data class CurlParseResult(
    val endpoint: CustomAiEndpoint,
    val detectedFieldsSummary: List<String>,
    val warnings: List<String> = emptyList()
)
