package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs the request against Gemini's OpenAI-compatible endpoint, and on a 404 retries with the
 * candidates from buildGeminiFallbackCandidates.
 */
internal class GeminiFallbackAttempt(
    private val repository: AiRepository,
    private val requestedModel: String,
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
        val attempt = repository.executeOpenAiCompatible(
            endpoint = "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions",
            authHeader = "Bearer $apiKey",
            modelId = requestedModel,
            prompt = prompt,
            history = history,
            currentFileName = currentFileName,
            currentFileLanguage = currentFileLanguage,
            currentFileContent = currentFileContent,
            selectedSnippet = selectedSnippet,
            repoContext = repoContext,
            collector = collector,
        )
        // Only a 404 Failure leads to fallbacks; Success and any other failure are returned
        // unchanged.
        if (attempt !is AiRepository.KeyAttemptResult.Failure || attempt.httpCode != 404) {
            return attempt
        }
        // The requested model was not found: try the fallback models until one answers
        val fallbackCandidates = repository.buildGeminiFallbackCandidates(apiKey, requestedModel)
        // With no candidates, the original 404 is what gets returned.
        var lastAttempt: AiRepository.KeyAttemptResult = attempt
        for (candidate in fallbackCandidates) {
            val candidateAttempt = repository.executeOpenAiCompatible(
                endpoint = "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions",
                authHeader = "Bearer $apiKey",
                modelId = candidate,
                prompt = prompt,
                history = history,
                currentFileName = currentFileName,
                currentFileLanguage = currentFileLanguage,
                currentFileContent = currentFileContent,
                selectedSnippet = selectedSnippet,
                repoContext = repoContext,
                collector = collector,
            )
            lastAttempt = candidateAttempt
            if (candidateAttempt is AiRepository.KeyAttemptResult.Success) {
                // The candidate that worked is stored with setAiModel before its result is
                // returned.
                repository.preferencesManager.setAiModel(candidate)
                return candidateAttempt
            }
            // A failure other than 404 stops the loop at once; only a 404 moves on to the next
            // candidate.
            if (candidateAttempt is AiRepository.KeyAttemptResult.Failure && candidateAttempt.httpCode != 404) {
                return candidateAttempt
            }
        }
        // Reached when every candidate failed with 404, so this is the last candidate's result.
        return lastAttempt
    }
}
