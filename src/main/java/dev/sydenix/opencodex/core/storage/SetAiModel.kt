/*
 * Saves a model choice for the stored provider, first normalizing deprecated names, then writing
 * it as the active model and under the provider's id in the JSON provider-to-model map.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import org.json.JSONObject

/** Stores the normalized model and also records it in the per-provider model map. */
private suspend fun MutablePreferences.setAiModel(manager: PreferencesManager, trimmed: String) {
    // If valueOf throws, such as for an unrecognised stored name, OPENROUTER is used instead.
    val currentProv = try {
        AiProvider.valueOf(this[PreferencesManager.KEY_AI_PROVIDER] ?: AiProvider.OPENROUTER.id)
    } catch (e: Exception) { AiProvider.OPENROUTER }
    val normalized = AiModel.normalizeDeprecatedModel(currentProv, trimmed)
    this[PreferencesManager.KEY_AI_MODEL] = normalized
    val existing = manager.parseProviderModelsMap(this[PreferencesManager.KEY_PROVIDER_MODELS_JSON]).toMutableMap()
    existing[currentProv.id] = normalized
    this[PreferencesManager.KEY_PROVIDER_MODELS_JSON] = JSONObject(existing).toString()
}
