/*
 * Converts each upstream Preferences snapshot into a Gemini key list and forwards it, so
 * downstream gets exactly one list per snapshot, in upstream order.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class GeminiKeysFlowCollector<T>(
    private val collector: FlowCollector<List<String>>,
    private val manager: PreferencesManager,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked because T is erased, so a non-Preferences value throws
        // ClassCastException here; readKeyList gets both the plain key and the legacy encrypted
        // key names.
        collector.emit(
            manager.readKeyList(
                prefs = value as Preferences,
                multiKey = PreferencesManager.KEY_GEMINI_KEYS,
                legacySingleKey = PreferencesManager.KEY_GEMINI_API_KEY,
            ),
        )
    }
}
