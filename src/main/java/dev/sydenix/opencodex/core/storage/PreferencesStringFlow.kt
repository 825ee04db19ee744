/*
 * Adapts a Preferences stream into a nullable-string stream: each collect subscribes upstream
 * afresh and routes every snapshot through a PreferencesStringFlowCollector wrapping the caller's
 * collector.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStringFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(PreferencesStringFlowCollector(collector))
    }
}
