/*
 * Turns each preferences snapshot from source into the active model id and emits it. The provider
 * and the stored model are read again for every snapshot, so a change to either key produces a new
 * emission.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesAiModelFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { preferences ->
            val provider = try {
                val raw = preferences[PreferencesManager.KEY_AI_PROVIDER] ?: AiProvider.OPENROUTER.id
                AiProvider.valueOf(raw)
            } catch (e: Exception) {
                AiProvider.OPENROUTER
            }
            // A blank stored model falls back to the provider's default; otherwise deprecated ids are mapped.
            val stored = preferences[PreferencesManager.KEY_AI_MODEL]?.trim() ?: ""
            val model = if (stored.isBlank()) {
                AiModel.defaultModelFor(provider)
            } else {
                AiModel.normalizeDeprecatedModel(provider, stored)
            }
            // One model id is emitted per upstream snapshot, even when it equals the previous one.
            collector.emit(model)
        }
    }
}
