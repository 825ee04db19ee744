/*
 * Turns each preferences snapshot into the active custom AI id for the wrapped collector, and
 * emits an empty string when no id is stored.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveCustomAiIdCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_ACTIVE_CUSTOM_AI_ID].orEmpty())
    }
}
