package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiMessage
import kotlinx.coroutines.flow.FlowCollector

internal class AnthropicAttempt(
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
        // Uses executeAnthropic instead of the OpenAI-compatible path. It takes the raw key, not a
        // prepared Bearer header, and has no endpoint argument.
        return repository.executeAnthropic(
            apiKey = apiKey,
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
