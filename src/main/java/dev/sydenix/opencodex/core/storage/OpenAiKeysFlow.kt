/*
 * Turns a stream of Preferences snapshots into a stream of OpenAI key lists, one per snapshot,
 * through OpenAiKeysFlowCollector.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OpenAiKeysFlow(
    private val upstream: Flow<Preferences>,
    private val manager: PreferencesManager,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // A new collector is built per collect call, so each subscriber gets its own.
        upstream.collect(OpenAiKeysFlowCollector(collector, manager))
    }
}
