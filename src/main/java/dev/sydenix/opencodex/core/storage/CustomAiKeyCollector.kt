package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decrypts on every upstream emission, even when only another preference changed, because repeated
 * values are not filtered out.
 */
class CustomAiKeyCollector(private val collector: FlowCollector<String>, private val preferencesManager: PreferencesManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[PreferencesManager.KEY_CUSTOM_AI_KEY] ?: ""
        // The key is stored encrypted; an empty value is passed through as is
        collector.emit(if (stored.isNotEmpty()) preferencesManager.keystoreHelper.decrypt(stored) else "")
    }
}
