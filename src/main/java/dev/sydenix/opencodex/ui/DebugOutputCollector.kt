/*
 * Appends each streamed chunk to a shared buffer and sets the matching message's content to the
 * whole text so far. For example, the chunks "ab" then "cd" give "abcd".
 */
package dev.sydenix.opencodex.ui

import kotlinx.coroutines.flow.FlowCollector

// Collects streamed chunks into the assistant message for debugOutputWithAi
internal class DebugOutputCollector(private val accumulated: StringBuilder, private val viewModel: OpenCodexViewModel, private val assistantMsgId: String) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        accumulated.append(value)
        // Messages with other ids are kept as they are.
        viewModel._outputAiMessages.value = viewModel._outputAiMessages.value.map {
            if (it.id == assistantMsgId) {
                it.copy(content = accumulated.toString())
            } else it
        }
    }
}
