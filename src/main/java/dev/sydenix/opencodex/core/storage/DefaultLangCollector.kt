/*
 * Passes the stored default language from each Preferences emission to the wrapped String
 * collector, falling back to "Kotlin" when unset.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DefaultLangCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_DEFAULT_LANG] ?: "Kotlin")
    }
}
