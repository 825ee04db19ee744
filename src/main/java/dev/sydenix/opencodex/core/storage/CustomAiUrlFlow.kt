/*
 * Turns a Preferences flow into a String flow of the custom AI URL, emitting one string per
 * upstream emission via CustomAiUrlCollector.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomAiUrlFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CustomAiUrlCollector(collector))
    }
}
