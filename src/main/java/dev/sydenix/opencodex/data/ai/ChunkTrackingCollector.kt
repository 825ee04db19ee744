package dev.sydenix.opencodex.data.ai

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ChunkTrackingCollector(
    private val emittedAnyChunk: Ref.BooleanRef,
    private val downstream: FlowCollector<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Empty chunks are dropped and do not set the flag, so only real output counts.
        if (value.isNotEmpty()) {
            emittedAnyChunk.element = true
            downstream.emit(value)
        }
    }
}
