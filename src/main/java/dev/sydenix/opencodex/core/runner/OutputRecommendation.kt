/*
 * Carries a suggestion tied to a failed command, listing packages to install and a preview of the
 * install command; the id, badge text and fallback flag have defaults.
 */
package dev.sydenix.opencodex.core.runner

import java.util.UUID

data class OutputRecommendation(
    val id: String = UUID.randomUUID().toString(),
    val kind: RecommendationKind,
    val badgeText: String = "OpenCodex Recommended",
    val title: String,
    val description: String,
    val packagesToInstall: List<String>,
    val failedCommand: String,
    val installCommandPreview: String,
    val usesWasmFallback: Boolean = false,
)
