/*
 * Exposes the stored Ollama model name as a Flow, with one emission per preferences snapshot.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesOllamaModelFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { preferences ->
            collector.emit(preferences[PreferencesManager.KEY_OLLAMA_MODEL] ?: "llama3.2")
        }
    }
}
