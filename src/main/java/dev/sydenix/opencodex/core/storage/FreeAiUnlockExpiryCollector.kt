/*
 * Maps each preferences snapshot to the stored free AI unlock expiry value, and emits 0 when that
 * value is absent.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FreeAiUnlockExpiryCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_FREE_AI_UNLOCK_EXPIRY_MS] ?: 0L)
    }
}
