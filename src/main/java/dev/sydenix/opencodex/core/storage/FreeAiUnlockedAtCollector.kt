/*
 * Maps each preferences snapshot to the stored free AI unlocked-at value, and emits 0 when that
 * value is absent.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FreeAiUnlockedAtCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_FREE_AI_UNLOCKED_AT_MS] ?: 0L)
    }
}
