/*
 * Exposes the free AI unlock expiry as a flow by collecting the preferences flow through a
 * FreeAiUnlockExpiryCollector on each collection.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FreeAiUnlockExpiryFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(FreeAiUnlockExpiryCollector(collector))
    }
}
