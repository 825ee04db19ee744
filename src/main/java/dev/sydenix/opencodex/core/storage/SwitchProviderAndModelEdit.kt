/*
 * Produces an edit lambda that switches the active provider and records its model in two places:
 * the current-model key and a JSON map keyed by provider id. The lambda parses the map through the
 * manager and changes only an in-memory copy in each branch. The map is written back as JSON at
 * the end.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import org.json.JSONObject

/**
 * Builds the preferences edit that stores the active [provider], the model chosen for it from
 * [explicitModel] or earlier stored values, and the per-provider model map.
 */
internal fun switchProviderAndModelEdit(
    provider: AiProvider,
    manager: PreferencesManager,
    explicitModel: String?,
    knownLiveIds: Set<String>,
): suspend (MutablePreferences) -> Unit {
    // Nothing is read or written until the returned lambda is invoked. Every read therefore sees
    // the preferences passed in at that moment.
    return { prefs ->
        prefs[PreferencesManager.KEY_AI_PROVIDER] = provider.id
        val map = manager.parseProviderModelsMap(prefs[PreferencesManager.KEY_PROVIDER_MODELS_JSON]).toMutableMap()
        when (provider) {
            AiProvider.OLLAMA -> {
                // Order: non-blank explicit model, then non-blank stored Ollama model, then the
                // Ollama default. For example, explicitModel "  " with a stored "qwen" picks
                // "qwen".
                val chosen = explicitModel?.trim()?.takeIf { it.isNotBlank() }
                    ?: prefs[PreferencesManager.KEY_OLLAMA_MODEL]?.trim()?.takeIf { it.isNotBlank() }
                    ?: AiModel.defaultModelFor(AiProvider.OLLAMA)
                prefs[PreferencesManager.KEY_OLLAMA_MODEL] = chosen
                prefs[PreferencesManager.KEY_AI_MODEL] = chosen
                map[provider.id] = chosen
            }
            AiProvider.OPENCODEX_FREE -> {
                // This provider ignores explicitModel and always takes its default model.
                val freeId = AiModel.defaultModelFor(AiProvider.OPENCODEX_FREE)
                prefs[PreferencesManager.KEY_AI_MODEL] = freeId
                map[provider.id] = freeId
            }
            AiProvider.CUSTOM -> {
                // Without a non-blank explicit model, both model keys and the map stay unchanged.
                // The provider key has still been switched.
                if (!explicitModel.isNullOrBlank()) {
                    prefs[PreferencesManager.KEY_CUSTOM_AI_MODEL] = explicitModel.trim()
                    prefs[PreferencesManager.KEY_AI_MODEL] = explicitModel.trim()
                }
            }
            else -> {
                // Order: explicit model, then the model remembered for this provider, then the
                // previous active model. That last value may be empty, and it is still passed to
                // resolveModelForProvider.
                val fromExplicit = explicitModel?.trim()?.takeIf { it.isNotBlank() }
                val fromMemory = map[provider.id]?.trim()?.takeIf { it.isNotBlank() }
                val fromLegacy = prefs[PreferencesManager.KEY_AI_MODEL]?.trim().orEmpty()
                val raw = fromExplicit ?: fromMemory ?: fromLegacy
                val resolved = AiModel.resolveModelForProvider(provider, raw, knownLiveIds)
                prefs[PreferencesManager.KEY_AI_MODEL] = resolved
                map[provider.id] = resolved
            }
        }
        // This runs after every branch, so the JSON is re-serialised even when CUSTOM left the map
        // unchanged.
        prefs[PreferencesManager.KEY_PROVIDER_MODELS_JSON] = JSONObject(map).toString()
    }
}
