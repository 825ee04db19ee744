/*
 * Turns a Preferences flow into a String flow of the custom AI key, collecting upstream through
 * CustomAiKeyCollector, which decrypts non-empty stored values via preferencesManager and passes
 * empty ones through.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomAiKeyFlow(private val upstream: Flow<Preferences>, private val preferencesManager: PreferencesManager) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CustomAiKeyCollector(collector, preferencesManager))
    }
}
