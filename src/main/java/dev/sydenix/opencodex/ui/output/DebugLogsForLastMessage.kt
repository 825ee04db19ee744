/*
 * Requests debug logs for the last user message, passing null when there is no such message.
 */
package dev.sydenix.opencodex.ui.output

import dev.sydenix.opencodex.domain.model.AiMessage

internal class DebugLogsForLastMessage(
    private val onDebugLogs: (String?) -> Unit,
    private val lastUserMsg: AiMessage?
) : () -> Unit {
    override fun invoke() {
        onDebugLogs(lastUserMsg?.content)
    }
}
