package dev.sydenix.opencodex.ui

internal suspend fun OpenCodexViewModel.appendAssistantChunk(
        accumulated: StringBuilder,
        assistantMsgId: String,
        chunk: String
    ) {
        accumulated.append(chunk)
        // Each chunk rewrites content with the whole accumulated text, so the message
        // shows everything received so far.
        // The full accumulated text replaces the content, so each update carries every chunk so
        // far.
        _aiMessages.value = _aiMessages.value.map { msg ->
            if (msg.id == assistantMsgId) msg.copy(content = accumulated.toString()) else msg
        }
    }
