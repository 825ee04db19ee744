package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import kotlinx.coroutines.flow.first
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Returns this provider's preset models, merged with the live catalog where one is fetched.
 * Failures come back as a failed Result, and any exception that escapes a branch is wrapped by the
 * outer catch.
 */
internal suspend fun AiRepository.fetchAvailableModelsResult(
    provider: AiProvider,
    customEndpoint: CustomAiEndpoint?
): Result<List<AiModel>> = try {
    val curated = AiModel.PRESETS.filter { it.provider == provider }

    when (provider) {
        AiProvider.OPENCODEX_FREE -> Result.success(curated)

        AiProvider.OPENROUTER -> {
            val keys = preferencesManager.openRouterApiKeysFlow.first()
            val reqBuilder = Request.Builder()
                .url("https://openrouter.ai/api/v1/models")
                .addHeader("HTTP-Referer", "https://github.com/example-dev/sample-ide")
                .addHeader("X-Title", "OpenCodex Android IDE")
                .get()
            // Only the first stored key is sent. With none, the catalog is still requested
            // anonymously.
            if (keys.isNotEmpty()) {
                reqBuilder.addHeader("Authorization", "Bearer ${keys.first()}")
            }

            client.newCall(reqBuilder.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // This return leaves the whole function; use still closes the response first.
                    return Result.failure(Exception("OpenRouter models HTTP ${response.code}"))
                }
                val fetched = parseOpenAiStyleModels(raw, AiProvider.OPENROUTER, defaultContextWindow = 180)
                Result.success(mergePresetAndLiveModels(curated, fetched))
            }
        }

        AiProvider.GEMINI -> {
            val keys = preferencesManager.geminiApiKeysFlow.first()
            // With no keys, presets are returned without any network call.
            if (keys.isEmpty()) return Result.success(curated)

            var lastErr = "Unable to fetch Gemini models"
            for (key in keys) {
                val attempt = fetchGeminiModelsWithKey(key)
                if (attempt.isSuccess) {
                    val fetched = attempt.getOrThrow()
                    return Result.success(mergePresetAndLiveModels(curated, fetched))
                }
                // Keeps the newest error message, or the previous one if the failure has none.
                lastErr = attempt.exceptionOrNull()?.message ?: lastErr
            }
            Result.failure(Exception(lastErr))
        }

        AiProvider.OPENAI -> {
            val keys = preferencesManager.openAiApiKeysFlow.first()
            if (keys.isEmpty()) return Result.success(curated)

            var lastErr = "Unable to fetch OpenAI models"
            for (key in keys) {
                val req = Request.Builder()
                    .url("https://api.openai.com/v1/models")
                    .addHeader("Authorization", "Bearer $key")
                    .get()
                    .build()
                // Thrown errors and HTTP failures both end up as a failed attempt.
                val attempt: Result<List<AiModel>> = runCatching {
                    client.newCall(req).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            // Ends only the use block. A thrown exception comes out of runCatching
                            // instead, and getOrElse flattens both into one Result.
                            return@use Result.failure(Exception("OpenAI models HTTP ${response.code}"))
                        }
                        val fetched = parseOpenAiStyleModels(
                            raw = raw,
                            provider = AiProvider.OPENAI,
                            // Keep chat-capable model families only.
                            filter = { id ->
                                val lower = id.lowercase()
                                (lower.startsWith("gpt-") || lower.startsWith("o1") || lower.startsWith("o3") || lower.startsWith("o4") || lower.startsWith("chatgpt-")) &&
                                    !lower.contains("audio") &&
                                    !lower.contains("realtime") &&
                                    !lower.contains("tts") &&
                                    !lower.contains("transcribe") &&
                                    !lower.contains("image") &&
                                    !lower.contains("moderation")
                            }
                        )
                        Result.success(mergePresetAndLiveModels(curated, fetched))
                    }
                }.getOrElse { Result.failure(it) }
                // The first key that succeeds wins; later keys are never tried.
                if (attempt.isSuccess) return attempt
                lastErr = attempt.exceptionOrNull()?.message ?: lastErr
            }
            Result.failure(Exception(lastErr))
        }

        AiProvider.ANTHROPIC -> {
            val keys = preferencesManager.anthropicApiKeysFlow.first()
            if (keys.isEmpty()) return Result.success(curated)

            var lastErr = "Unable to fetch Claude models"
            for (key in keys) {
                val req = Request.Builder()
                    .url("https://api.anthropic.com/v1/models")
                    .addHeader("x-api-key", key)
                    .addHeader("anthropic-version", "2023-06-01")
                    .get()
                    .build()
                val attempt: Result<List<AiModel>> = runCatching {
                    client.newCall(req).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            return@use Result.failure(Exception("Anthropic models HTTP ${response.code}"))
                        }
                        val fetched = parseOpenAiStyleModels(
                            raw = raw,
                            provider = AiProvider.ANTHROPIC
                        )
                        Result.success(mergePresetAndLiveModels(curated, fetched))
                    }
                }.getOrElse { Result.failure(it) }
                if (attempt.isSuccess) return attempt
                lastErr = attempt.exceptionOrNull()?.message ?: lastErr
            }
            Result.failure(Exception(lastErr))
        }

        AiProvider.OLLAMA -> {
            val baseUrl = preferencesManager.ollamaUrlFlow.first()
                .trim()
                .trimEnd('/')
            // A blank URL means Ollama isn't configured, so presets are returned without any
            // network call.
            if (baseUrl.isBlank()) return Result.success(curated)

            val req = Request.Builder()
                .url("$baseUrl/api/tags")
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return Result.failure(Exception("Ollama /api/tags HTTP ${response.code}"))
                }
                // A body that isn't a JSON object throws here and is caught by the outer catch.
                val root = JSONObject(raw)
                val models = root.optJSONArray("models") ?: JSONArray()
                val parsed = buildList {
                    for (i in 0 until models.length()) {
                        val item = models.optJSONObject(i) ?: continue
                        // Uses "name", or "model" when "name" is blank; entries with neither are
                        // skipped.
                        val modelId = item.optString("name", "").ifBlank { item.optString("model", "") }.trim()
                        if (modelId.isEmpty()) continue
                        val sizeBytes = item.optLong("size", 0L).takeIf { it > 0L }
                        val subtitle = if (sizeBytes != null) {
                            // Bytes divided by 2^30, e.g. 4_294_967_296 gives "4.0 GB local
                            // model". Locale.US keeps the decimal point a '.'.
                            String.format(Locale.US, "%.1f GB local model", sizeBytes / 1_073_741_824.0)
                        } else {
                            "Local Ollama model"
                        }
                        add(
                            AiModel(
                                id = modelId,
                                displayName = modelId,
                                provider = AiProvider.OLLAMA,
                                description = subtitle,
                                isOffline = true
                            )
                        )
                    }
                }
                Result.success(mergePresetAndLiveModels(curated, parsed))
            }
        }

        AiProvider.CUSTOM -> {
            val ep = customEndpoint ?: getActiveCustomEndpoint()
                ?: return Result.failure(IllegalArgumentException("No custom endpoint configured."))
            val modelsUrl = deriveModelsEndpointUrl(ep.url)
                ?: return Result.failure(IllegalArgumentException("Cannot derive /models URL from ${ep.url}"))
            // With no keys, one attempt is made with an empty key. The query parameter and auth
            // header are then skipped, but {{key}} in extra headers still becomes an empty string.
            val keysToTry: List<String> = if (ep.apiKeys.isEmpty()) listOf("") else ep.apiKeys
            var lastErr: String = "No models returned by ${ep.name}"
            for (k in keysToTry) {
                // An unparseable URL skips every key, so the result is the default "No models
                // returned" error.
                val urlBuilder = modelsUrl.toHttpUrlOrNull()?.newBuilder() ?: continue
                // An auth header name of "query" puts the key in the URL instead. The prefix field
                // then names the parameter, falling back to "key".
                if (k.isNotBlank() && ep.authHeaderName.equals("query", ignoreCase = true)) {
                    val paramName = ep.authHeaderPrefix.trim().ifBlank { "key" }
                    urlBuilder.addQueryParameter(paramName, k)
                }
                val reqBuilder = Request.Builder().url(urlBuilder.build()).get()
                ep.extraHeaders.forEach { (name, value) ->
                    if (name.isNotBlank() && value.isNotBlank()) {
                        // Header names are trimmed, and {{key}} in a value is replaced by the
                        // current key.
                        reqBuilder.addHeader(name.trim(), value.replace("{{key}}", k))
                    }
                }
                if (k.isNotBlank() && ep.authHeaderName.isNotBlank() &&
                    !ep.authHeaderName.equals("query", ignoreCase = true)
                ) {
                    // The prefix is joined to the key unchanged, so it must carry its own trailing
                    // space, e.g. "Bearer " + "abc" gives "Bearer abc".
                    reqBuilder.addHeader(ep.authHeaderName, "${ep.authHeaderPrefix}$k")
                }
                val attempt: Result<List<AiModel>> = runCatching {
                    client.newCall(reqBuilder.build()).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            return@use Result.failure(Exception("HTTP ${response.code}"))
                        }
                        val fetched = parseFlexibleModelsResponse(raw, AiProvider.CUSTOM)
                        // Custom endpoints return only the live list, without presets. An empty
                        // catalog counts as a failure so the next key is tried.
                        if (fetched.isEmpty()) Result.failure(Exception("Empty models catalog"))
                        else Result.success(fetched)
                    }
                }.getOrElse { Result.failure(it) }
                if (attempt.isSuccess) return attempt
                lastErr = attempt.exceptionOrNull()?.message ?: lastErr
            }
            Result.failure(Exception(lastErr))
        }
    }
} catch (t: Exception) {
    Result.failure(Exception(t.localizedMessage ?: "Failed to fetch models", t))
}
