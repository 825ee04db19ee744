/*
 * Immutable UI state for picking an AI provider and model, carrying the selection, per-provider
 * model lists, fetch progress, custom endpoints and the callbacks for selecting or refreshing.
 */
package dev.sydenix.opencodex.ui.assistant

import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint

/**
 * Default model lists group AiModel.PRESETS by provider, so a provider without presets has no map
 * entry.
 */
data class AiSwitcherState(
    val activeProvider: AiProvider = AiProvider.OPENROUTER,
    val activeModelId: String = "deepseek/deepseek-chat",
    val modelsByProvider: Map<AiProvider, List<AiModel>> = AiModel.PRESETS.groupBy { it.provider },
    val isFetchingModels: Boolean = false,
    val modelFetchStatus: String? = null,
    val customEndpoints: List<CustomAiEndpoint> = emptyList(),
    val activeCustomEndpointId: String = "",
    val configuredProviders: Set<AiProvider> = emptySet(),
    val onSelectProviderAndModel: (AiProvider, String?, String?) -> Unit = { _, _, _ -> },
    val onRefreshModels: (AiProvider) -> Unit = {}
)
