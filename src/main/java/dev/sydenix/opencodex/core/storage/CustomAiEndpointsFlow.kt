/*
 * Exposes the resolved custom AI endpoint list as a flow. Each collection runs the preferences
 * flow through a new CustomAiEndpointsCollector, so decryption is repeated for every snapshot.
 */
package dev.sydenix.opencodex.core.storage

import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class CustomAiEndpointsFlow(private val upstream: Flow<Preferences>, private val manager: PreferencesManager) : Flow<List<CustomAiEndpoint>> {
    override suspend fun collect(collector: FlowCollector<List<CustomAiEndpoint>>) {
        upstream.collect(CustomAiEndpointsCollector(collector, manager))
    }
}
