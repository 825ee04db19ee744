/*
 * Exposes the active custom AI id as a flow: each collection subscribes to the preferences flow
 * through a new ActiveCustomAiIdCollector.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveCustomAiIdFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ActiveCustomAiIdCollector(collector))
    }
}
