/*
 * Exposes the stored Ollama server URL as a Flow, with one emission per preferences snapshot.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesOllamaUrlFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { preferences ->
            collector.emit(preferences[PreferencesManager.KEY_OLLAMA_URL] ?: "http://10.0.2.2:11434")
        }
    }
}
