package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.CustomAiEndpoint

import kotlin.io.use

/** Test endpoint with at least one key (or a single empty key). */
suspend fun AiRepository.testCustomEndpointAttempt(endpoint: CustomAiEndpoint): Result<String> {
    return try {
        if (endpoint.url.isBlank()) {
            return Result.failure(IllegalArgumentException("Endpoint URL cannot be empty."))
        }
        // With no keys configured, one request is sent with an empty key so keyless endpoints can
        // still be tested.
        val keysToTest = if (endpoint.apiKeys.isEmpty()) listOf("") else endpoint.apiKeys
        var successKeys = 0
        var lastErr = ""
        for (key in keysToTest) {
            // Each key is tried on its own; an exception for one key is captured and does not stop
            // the rest.
            val attempt = runCatching {
                val model = endpoint.model.ifBlank { "default" }
                val req = buildCustomRequest(
                    endpoint = endpoint,
                    apiKey = key,
                    prompt = "hello",
                    model = model,
                    history = emptyList(),
                    systemPrompt = "You are a helpful coding assistant.",
                    userPrompt = "hello",
                    streaming = false,
                )
                client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string() ?: ""
                    if (resp.isSuccessful) {
                        // The reply preview is cut to 70 characters and flattened to one line.
                        Result.success(extractTextFromAnyBody(body).take(70).replace("\n", " "))
                    } else {
                        Result.failure(Exception("HTTP ${resp.code}: ${body.take(120)}"))
                    }
                }
            }.getOrElse { Result.failure(it) }
            if (attempt.isSuccess) {
                successKeys++
            } else {
                // Only the last failing key's message is kept for the report.
                lastErr = attempt.exceptionOrNull()?.message ?: "Request failed"
            }
        }
        // One passing key is enough for success.
        if (successKeys > 0) {
            // The count appears only with two or more keys, e.g. " (2/3 keys passed)".
            val suffix = if (endpoint.apiKeys.size <= 1) "" else " ($successKeys/${keysToTest.size} keys passed)"
            Result.success("${endpoint.name} [${endpoint.method.label}] connected$suffix!")
        } else {
            Result.failure(Exception("${endpoint.name} failed: $lastErr"))
        }
    } catch (e: Exception) {
        Result.failure(Exception(e.localizedMessage ?: "Custom endpoint test failed", e))
    }
}
