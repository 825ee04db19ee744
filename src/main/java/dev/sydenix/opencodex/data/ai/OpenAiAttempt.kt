package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds one request's prompt and context so it can be run against OpenAI's chat completions
 * endpoint with a given key.
 */
internal class OpenAiAttempt(
    private val repository: AiRepository,
    private val modelId: String,
    private val prompt: String,
    private val history: List<AiMessage>,
    private val currentFileName: String,
    private val currentFileLanguage: String,
    private val currentFileContent: String,
    private val selectedSnippet: String,
    private val repoContext: String,
) : suspend (String, FlowCollector<String>) -> AiRepository.KeyAttemptResult {
    override suspend fun invoke(
        apiKey: String,
        collector: FlowCollector<String>,
    ): AiRepository.KeyAttemptResult {
        // The key is sent as a Bearer token, and no extra headers are added.
        return repository.executeOpenAiCompatible(
            endpoint = "https://api.openai.com/v1/chat/completions",
            authHeader = "Bearer $apiKey",
            modelId = modelId,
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
}
