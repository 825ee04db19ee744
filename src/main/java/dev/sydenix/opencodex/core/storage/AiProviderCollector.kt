/*
 * Adapts a String collector to take Preferences, passing on the stored AI provider, or
 * "OPENROUTER" when the key is unset.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AiProviderCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_AI_PROVIDER] ?: "OPENROUTER")
    }
}
