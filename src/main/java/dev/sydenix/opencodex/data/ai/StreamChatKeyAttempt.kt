package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint

import kotlinx.coroutines.flow.FlowCollector

/** Single key attempt for streaming against a custom endpoint. */
private suspend fun AiRepository.streamChatKeyAttempt(
    apiKey: String,
    collector: FlowCollector<String>,
    endpoint: CustomAiEndpoint,
    prompt: String,
    history: List<AiMessage>,
    currentFileName: String,
    currentFileLanguage: String,
    currentFileContent: String,
    selectedSnippet: String,
    repoContext: String,
): AiRepository.KeyAttemptResult {
        // Delegates with this attempt's key; the KeyAttemptResult from executeCustomEndpoint is
        // returned unchanged, so every per-key outcome is decided there.
        return executeCustomEndpoint(
            endpoint = endpoint,
            apiKey = apiKey,
            prompt = prompt,
            history = history,
            currentFileName = currentFileName,
            currentFileLanguage = currentFileLanguage,
            currentFileContent = currentFileContent,
            selectedSnippet = selectedSnippet,
            repoContext = repoContext,
            collector = collector,
        )
}
