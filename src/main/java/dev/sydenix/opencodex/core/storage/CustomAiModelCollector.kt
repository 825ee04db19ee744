/*
 * Passes the stored custom AI model from each Preferences emission to the wrapped String
 * collector, or an empty string when unset.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomAiModelCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_CUSTOM_AI_MODEL] ?: "")
    }
}
