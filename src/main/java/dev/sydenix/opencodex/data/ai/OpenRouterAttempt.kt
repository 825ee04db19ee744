package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds one request's prompt and context so it can be run against OpenRouter with whichever API
 * key and collector it is invoked with.
 */
internal class OpenRouterAttempt(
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
        // Unlike the OpenAI and Gemini attempts, this adds HTTP-Referer and X-Title headers that
        // identify the app to OpenRouter.
        return repository.executeOpenAiCompatible(
            endpoint = "https://openrouter.ai/api/v1/chat/completions",
            authHeader = "Bearer $apiKey",
            modelId = modelId,
            prompt = prompt,
            history = history,
            currentFileName = currentFileName,
            currentFileLanguage = currentFileLanguage,
            currentFileContent = currentFileContent,
            selectedSnippet = selectedSnippet,
            repoContext = repoContext,
            extraHeaders = mapOf(
                "HTTP-Referer" to "https://code-editor.example/repo",
                "X-Title" to "OpenCodex Android IDE",
            ),
            collector = collector,
        )
    }
}
