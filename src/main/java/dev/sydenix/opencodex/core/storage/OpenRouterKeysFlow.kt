/*
 * Turns a stream of Preferences snapshots into a stream of OpenRouter key lists, handing each
 * conversion to PreferencesManager through OpenRouterKeysFlowCollector.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OpenRouterKeysFlow(
    private val upstream: Flow<Preferences>,
    private val manager: PreferencesManager,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collect call builds a new collector, so separate subscribers share no state beyond
        // manager.
        upstream.collect(
            OpenRouterKeysFlowCollector(
                collector = collector,
                manager = manager,
            ),
        )
    }
}
