/*
 * Every chat path ends in one blocking call on the shared client. streamChat reads the provider
 * and model from PreferencesManager. Key-based providers go through runWithKeyRotation, which
 * calls a per-key lambda from keyAttempt. Each attempt builds a request and hands it to execute,
 * which turns the HTTP outcome into a KeyAttemptResult and pushes reply text through emitReply and
 * textOf. Ollama skips key rotation and parses its own line-per-object stream, and custom
 * endpoints get their URL, headers and body from buildCustomRequest. Model listing reuses the same
 * client and key lists, and the Gemini fallback writes a model that answered back into
 * preferences.
 */
package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import dev.sydenix.opencodex.domain.model.CustomHttpMethod
import dev.sydenix.opencodex.domain.model.CustomPayloadStyle
import dev.sydenix.opencodex.domain.model.MessageRole
import dev.sydenix.opencodex.domain.model.OPENCODEX_FREE_API_URL
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AI client: streams chat replies from the provider chosen in settings, tests keys and
 * endpoints, and lists models. Requests block on OkHttp's execute(), so they run on
 * Dispatchers.IO.
 */
class AiRepository(
    internal val preferencesManager: PreferencesManager,
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .build()
) {
    /**
     * Shared content type for every POST body built here: chat requests, custom endpoint payloads
     * and the Ollama request alike. The model-list GET requests send no body.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** Outcome of one request with one key; httpCode is -1 when no HTTP answer came. */
    internal sealed class KeyAttemptResult {
        // A success carries no text because the reply has already gone to the collector by the
        // time it is returned.
        object Success : KeyAttemptResult()
        // message holds the error body of a non-2xx response or the text of an IOException;
        // callers cut it to 120 or 300 characters before showing it.
        data class Failure(val httpCode: Int, val message: String) : KeyAttemptResult()
    }

    // ── Public calls ─────────────────────────────────────────────────────────

    /**
     * Streams the reply to [prompt] as text chunks. Errors are thrown into the flow.
     */
    fun streamChat(
        prompt: String,
        conversationHistory: List<AiMessage>,
        currentFileName: String?,
        currentFileLanguage: String?,
        currentFileContent: String?,
        selectedText: String?,
        repoContext: String?
    ): Flow<String> = flow {
        // The flow body runs again on every collect, so provider and model are read once per
        // collection and a settings change applies to the next reply, not the one in progress.
        val provider = currentProvider()
        // The stored model id goes through AiModel.resolveModelForProvider together with the
        // provider; the Ollama branch uses this result only when its own stored model name is
        // blank.
        val modelId = AiModel.resolveModelForProvider(provider, preferencesManager.aiModelFlow.first())
        when (provider) {
            // Ollama gets one request with no key rotation. An HTTP error arrives in the flow as a
            // text chunk starting with Error: instead of a thrown exception, while connection
            // errors still throw.
            AiProvider.OLLAMA -> streamOllama(
                collector = this,
                baseUrl = ollamaBaseUrl(null),
                modelId = preferencesManager.ollamaModelFlow.first().ifBlank { modelId },
                currentFileName = currentFileName.orEmpty(),
                currentFileLanguage = currentFileLanguage.orEmpty(),
                currentFileContent = currentFileContent.orEmpty(),
                selectedSnippet = selectedText.orEmpty(),
                repoContext = repoContext.orEmpty(),
                history = conversationHistory,
                prompt = prompt,
            )
            AiProvider.CUSTOM -> {
                // getActiveCustomEndpoint returns null only when no custom endpoint is stored; an
                // active id that matches none falls back to the first endpoint.
                val endpoint = getActiveCustomEndpoint()
                    ?: throw IllegalStateException("No custom endpoint configured.")
                // An endpoint with no keys still gets exactly one attempt with an empty key, and
                // buildCustomRequest then puts no key into any header or query.
                runWithKeyRotation(endpoint.apiKeys.ifEmpty { listOf("") }, this) { apiKey, collector ->
                    streamChatKeyAttempt(
                        apiKey, collector, endpoint, prompt, conversationHistory, currentFileName.orEmpty(),
                        currentFileLanguage.orEmpty(), currentFileContent.orEmpty(), selectedText.orEmpty(), repoContext.orEmpty()
                    )
                }
            }
            else -> runWithKeyRotation(
                keysFor(provider),
                this,
                keyAttempt(
                    provider, modelId, prompt, conversationHistory, currentFileName.orEmpty(),
                    currentFileLanguage.orEmpty(), currentFileContent.orEmpty(), selectedText.orEmpty(), repoContext.orEmpty()
                )
            )
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Sends "hello" with the given key (Ollama and custom: the given URL and model) and reports
     * the start of the reply.
     */
    suspend fun testConnection(
        provider: AiProvider,
        apiKey: String,
        customBaseUrl: String?,
        customModel: String?
    ): Result<String> = withContext(Dispatchers.IO) {
        // Every exception, including the lock and missing-URL errors thrown by keysFor and
        // ollamaBaseUrl, is caught below and returned as a failed Result instead of escaping.
        try {
            // A non-blank customModel wins; otherwise the stored model id goes through
            // resolveModelForProvider, as in streamChat.
            val modelId = customModel?.takeIf { it.isNotBlank() }
                ?: AiModel.resolveModelForProvider(provider, preferencesManager.aiModelFlow.first())
            val reply = StringBuilder()
            // The sink gathers every chunk into reply instead of a flow, so the test reads the
            // whole answer after the call returns and reports only its start.
            val sink = FlowCollector<String> { reply.append(it) }
            when (provider) {
                // A temporary endpoint is built from the given URL and model. A blank key is
                // filtered out, which leaves an empty key list, and testCustomEndpointAttempt
                // turns that into one keyless request.
                AiProvider.CUSTOM -> return@withContext testCustomEndpointAttempt(
                    CustomAiEndpoint(
                        name = "Custom API",
                        url = customBaseUrl.orEmpty(),
                        model = customModel.orEmpty(),
                        apiKeys = listOf(apiKey).filter { it.isNotBlank() }
                    )
                )
                AiProvider.OLLAMA -> {
                    streamOllama(sink, ollamaBaseUrl(customBaseUrl), modelId, "", "", "", "", "", emptyList(), "hello")
                    // streamOllama reports a non-2xx answer as a chunk starting with Error:, so
                    // this prefix is the only way the test sees an HTTP failure from Ollama.
                    if (reply.startsWith("Error:")) return@withContext Result.failure(Exception(reply.toString()))
                }
                else -> {
                    // The free provider is tested only while its pass runs.
                    if (provider == AiProvider.OPENCODEX_FREE) keysFor(provider)
                    // Only the one key given is tried, without rotation. For Gemini a 404 can
                    // still lead to fallback models, and a fallback that answers is saved as the
                    // chosen model even during this test.
                    val result = keyAttempt(provider, modelId, "hello", emptyList(), "", "", "", "", "")(apiKey, sink)
                    if (result is KeyAttemptResult.Failure) {
                        // The server's error body is cut to 120 characters, e.g. a 401 with a long
                        // JSON error becomes HTTP 401: followed by its first 120 characters.
                        return@withContext Result.failure(Exception("HTTP ${result.httpCode}: ${result.message.take(120)}"))
                    }
                }
            }
            // Newlines become spaces so the status fits one line. An empty reply still counts as
            // connected and gives the display name, connected: and nothing after it.
            Result.success("${provider.displayName} connected: ${reply.toString().take(70).replace("\n", " ")}")
        } catch (e: Exception) {
            // When the exception has no message, the fixed text is used, and the original is kept
            // as the cause.
            Result.failure(Exception(e.localizedMessage ?: "Connection test failed", e))
        }
    }

    /**
     * Passing null makes the CUSTOM case use the active endpoint from preferences.
     */
    suspend fun fetchAvailableModels(provider: AiProvider): Result<List<AiModel>> =
        withContext(Dispatchers.IO) { fetchAvailableModelsResult(provider, null) }

    /**
     * Tests the endpoint as passed in, whether or not it is stored, and tries every one of its
     * keys.
     */
    suspend fun testCustomEndpoint(endpoint: CustomAiEndpoint): Result<String> =
        withContext(Dispatchers.IO) { testCustomEndpointAttempt(endpoint) }

    // ── Providers and keys ───────────────────────────────────────────────────

    // A stored name that is no provider, including "", counts as OpenRouter, as in the UI.
    private suspend fun currentProvider(): AiProvider =
        runCatching { AiProvider.valueOf(preferencesManager.aiProviderFlow.first()) }.getOrDefault(AiProvider.OPENROUTER)

    private suspend fun ollamaBaseUrl(customBaseUrl: String?): String =
        (customBaseUrl?.takeIf { it.isNotBlank() } ?: preferencesManager.ollamaUrlFlow.first())
            .trim().trimEnd('/')
            .ifBlank { throw IllegalStateException("Set the Ollama server URL in Settings.") }

    // The free provider has no keys: one keyless attempt, and only while the 24 h pass runs.
    private suspend fun keysFor(provider: AiProvider): List<String> = when (provider) {
        // Key lists come from preferences in stored order, which is the order rotation tries them;
        // a key stored twice is tried twice.
        AiProvider.OPENROUTER -> preferencesManager.openRouterApiKeysFlow.first()
        AiProvider.GEMINI -> preferencesManager.geminiApiKeysFlow.first()
        AiProvider.OPENAI -> preferencesManager.openAiApiKeysFlow.first()
        AiProvider.ANTHROPIC -> preferencesManager.anthropicApiKeysFlow.first()
        else -> {
            // The pass is an expiry time in epoch milliseconds compared with the clock; an expiry
            // at or before now, including 0, means locked.
            if (preferencesManager.freeAiUnlockExpiryMsFlow.first() <= System.currentTimeMillis()) {
                throw IllegalStateException("OpenCodex Free AI is locked. Watch a short video ad to unlock it for 24h.")
            }
            // One empty key gives exactly one attempt. The free request then sends no
            // Authorization header, because executeOpenAiCompatible skips a blank one.
            listOf("")
        }
    }.ifEmpty { throw IllegalStateException("No ${provider.displayName} API key set. Add one in Settings.") }

    /**
     * Tries the keys in order. The next key is tried only while nothing has been streamed, so a
     * reply is never started twice.
     */
    private suspend fun runWithKeyRotation(
        keys: List<String>,
        downstream: FlowCollector<String>,
        attempt: suspend (String, FlowCollector<String>) -> KeyAttemptResult
    ) {
        // Reported only when keys is empty. Both callers in streamChat pass a non-empty list,
        // because keysFor throws on empty and the custom path substitutes one empty key.
        var lastFailure = KeyAttemptResult.Failure(-1, "No key was tried")
        for (key in keys) {
            // Reset for each key; it records whether this attempt has already pushed text
            // downstream.
            var emittedAnyChunk = false
            // Wraps the downstream collector so empty chunks are dropped and the first real chunk
            // marks the attempt as started.
            val collector = FlowCollector<String> { value ->
                if (value.isNotEmpty()) {
                    emittedAnyChunk = true
                    downstream.emit(value)
                }
            }
            // attempt returns Failure for a non-2xx answer or an IOException. Any other exception
            // it throws, such as an invalid custom URL, ends the flow at once without trying later
            // keys.
            when (val result = attempt(key, collector)) {
                is KeyAttemptResult.Success -> return
                is KeyAttemptResult.Failure -> lastFailure = result
            }
            // Once text has been shown, another key would repeat the reply, so a mid-stream
            // failure stops here. E.g. with keys A and B: A answers 401 with no text, so B is
            // tried; if B streams two chunks and then loses the connection, the loop ends and the
            // error below reports HTTP -1.
            if (emittedAnyChunk) break
        }
        // Only the last failure is reported, cut to 300 characters; the errors of earlier keys are
        // lost.
        throw IOException("HTTP ${lastFailure.httpCode}: ${lastFailure.message.take(300)}")
    }

    /** One request with one key for the key-based providers and the free provider. */
    private fun keyAttempt(
        provider: AiProvider,
        modelId: String,
        prompt: String,
        history: List<AiMessage>,
        currentFileName: String,
        currentFileLanguage: String,
        currentFileContent: String,
        selectedSnippet: String,
        repoContext: String,
    ): suspend (String, FlowCollector<String>) -> KeyAttemptResult = { apiKey, collector ->
        when (provider) {
            /*
             * Holds one request's prompt and context so it can be run against OpenAI's chat completions
             * endpoint with a given key.
             */
            // The key is sent as a Bearer token, and no extra headers are added.
            AiProvider.OPENAI -> executeOpenAiCompatible(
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
            /*
             * Holds one request's prompt and context so it can be run against OpenRouter with whichever API
             * key and collector it is invoked with.
             */
            // Unlike the OpenAI and Gemini attempts, this adds HTTP-Referer and X-Title headers that
            // identify the app to OpenRouter.
            AiProvider.OPENROUTER -> executeOpenAiCompatible(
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
            // Anthropic receives the raw key, which executeAnthropic sends as x-api-key rather
            // than as a Bearer header.
            AiProvider.ANTHROPIC -> executeAnthropic(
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
            // Gemini uses its OpenAI-compatible endpoint and retries on other models when the
            // requested one answers 404.
            AiProvider.GEMINI -> geminiFallbackAttempt(
                apiKey, collector, modelId, prompt, history, currentFileName, currentFileLanguage,
                currentFileContent, selectedSnippet, repoContext
            )
            else -> executeOpenAiCompatible(
                endpoint = "$OPENCODEX_FREE_API_URL/v1/chat/completions",
                authHeader = "",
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

    /**
     * Returns the first attempt's result unless it is a 404. In that case it makes one extra
     * model-list request with the same key and tries up to four other models with the same prompt.
     * A success is saved through setAiModel, so later calls start with that model.
     */
    private suspend fun geminiFallbackAttempt(
        apiKey: String,
        collector: FlowCollector<String>,
        requestedModel: String,
        prompt: String,
        history: List<AiMessage>,
        currentFileName: String,
        currentFileLanguage: String,
        currentFileContent: String,
        selectedSnippet: String,
        repoContext: String,
    ): KeyAttemptResult {
        // Every model shares this collector. A 404 comes back before any text is emitted, so a
        // model that is not found never leaves partial text in the flow.
        val attempt = executeOpenAiCompatible(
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
        // Success, a non-404 error such as 401 or 429, and an IOException with code -1 all return
        // here. A bad key therefore moves rotation on to the next key instead of to another model.
        if (attempt !is KeyAttemptResult.Failure || attempt.httpCode != 404) {
            return attempt
        }
        // The requested model was not found: try the fallback models until one answers
        val fallbackCandidates = buildGeminiFallbackCandidates(apiKey, requestedModel)
        // With no candidates the original 404 is returned; otherwise the result of the last
        // candidate tried.
        var lastAttempt: KeyAttemptResult = attempt
        for (candidate in fallbackCandidates) {
            val candidateAttempt = executeOpenAiCompatible(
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
            if (candidateAttempt is KeyAttemptResult.Success) {
                // Persisting the model makes later chats start with the one that answered instead
                // of hitting the 404 again.
                preferencesManager.setAiModel(candidate)
                return candidateAttempt
            }
            // A non-404 failure, such as a rejected key or a dropped connection, ends the search
            // and goes back to rotation.
            if (candidateAttempt is KeyAttemptResult.Failure && candidateAttempt.httpCode != 404) {
                return candidateAttempt
            }
        }
        return lastAttempt
    }

    // Live Gemini models (3.8 first, then newest id first), then the presets; never the one that
    // was not found.
    internal suspend fun buildGeminiFallbackCandidates(apiKey: String, requestedModel: String): List<String> {
        // A failed list request becomes an empty list, so a network error here leaves only the
        // preset ids as candidates.
        val live = fetchGeminiModelsWithKey(apiKey).getOrDefault(emptyList()).map { it.id }
        val presets = AiModel.PRESETS.filter { it.provider == AiProvider.GEMINI }.map { it.id }
        // distinct() compares ids exactly, while the requested model is removed ignoring case.
        // E.g. live [gemini-b, gemini-a], presets [gemini-a, gemini-c] and requested GEMINI-B give
        // [gemini-a, gemini-c]; at most four ids are kept.
        return (live + presets).distinct().filter { !it.equals(requestedModel, ignoreCase = true) }.take(4)
    }

    // ── Requests ─────────────────────────────────────────────────────────────

    /** OpenAI-style SSE chat completion, used for OpenAI, OpenRouter, Gemini and the free provider. */
    internal suspend fun executeOpenAiCompatible(
        endpoint: String,
        authHeader: String,
        modelId: String,
        prompt: String,
        history: List<AiMessage>,
        currentFileName: String,
        currentFileLanguage: String,
        currentFileContent: String,
        selectedSnippet: String,
        repoContext: String,
        extraHeaders: Map<String, String> = emptyMap(),
        collector: FlowCollector<String>,
    ): KeyAttemptResult {
        // The system prompt goes first in messages, followed by recent history and then the new
        // prompt, as chatMessages arranges them.
        val system = buildSystemPrompt(currentFileName, currentFileLanguage, currentFileContent, selectedSnippet, repoContext)
        val body = JSONObject().apply {
            put("model", modelId)
            // Streaming is always requested; emitReply still handles a server that answers with
            // one plain JSON body instead.
            put("stream", true)
            put("messages", chatMessages(system, history, prompt))
        }
        val builder = Request.Builder().url(endpoint).post(body.toString().toRequestBody(jsonMediaType))
        // A blank authHeader, as for the free provider, means no Authorization header at all
        // rather than an empty one.
        if (authHeader.isNotBlank()) builder.header("Authorization", authHeader)
        // header() replaces a same-named header, so an extra header called Authorization would
        // override the one set above.
        extraHeaders.forEach { (name, value) -> builder.header(name, value) }
        return execute(builder.build(), collector)
    }

    /** Anthropic messages API with streaming. */
    internal suspend fun executeAnthropic(
        apiKey: String,
        modelId: String,
        prompt: String,
        history: List<AiMessage>,
        currentFileName: String,
        currentFileLanguage: String,
        currentFileContent: String,
        selectedSnippet: String,
        repoContext: String,
        collector: FlowCollector<String>,
    ): KeyAttemptResult {
        // Entries before the first user message are dropped, and then chatMessages keeps at most
        // the last six. The system text goes in its own field, so null keeps it out of messages.
        val messages = chatMessages(null, history.dropWhile { it.role != MessageRole.USER }, prompt)
        val body = JSONObject().apply {
            put("model", modelId)
            // The token limit is fixed at 8192 for every model.
            put("max_tokens", 8192)
            put("stream", true)
            put("system", buildSystemPrompt(currentFileName, currentFileLanguage, currentFileContent, selectedSnippet, repoContext))
            put("messages", messages)
        }
        // The key goes in x-api-key, and the API version header is a fixed value sent with every
        // request.
        val request = Request.Builder()
            .url("https://api.anthropic.com/v1/messages")
            .header("x-api-key", apiKey)
            .header("anthropic-version", "2023-06-01")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        return execute(request, collector)
    }

    /** One chat request against a custom endpoint; chat-style endpoints are asked to stream. */
    internal suspend fun executeCustomEndpoint(
        endpoint: CustomAiEndpoint,
        apiKey: String,
        prompt: String,
        history: List<AiMessage>,
        currentFileName: String,
        currentFileLanguage: String,
        currentFileContent: String,
        selectedSnippet: String,
        repoContext: String,
        collector: FlowCollector<String>,
    ): KeyAttemptResult {
        // The system prompt is built once and used twice: merged into the single prompt string for
        // prompt-only styles, and kept separate for chat-style bodies.
        val system = buildSystemPrompt(currentFileName, currentFileLanguage, currentFileContent, selectedSnippet, repoContext)
        // A blank model becomes the word default, which is what {{model}} placeholders and chat
        // bodies receive. Only the chat payload style gets stream set to true; other styles get a
        // single body, which emitReply reads whole.
        val request = buildCustomRequest(
            endpoint = endpoint,
            apiKey = apiKey,
            prompt = "$system\n\n$prompt",
            model = endpoint.model.ifBlank { "default" },
            history = history,
            systemPrompt = system,
            userPrompt = prompt,
            streaming = endpoint.payloadStyle == CustomPayloadStyle.OPENAI_CHAT,
        )
        return execute(request, collector)
    }

    /** Single key attempt for streaming against a custom endpoint. */
    private suspend fun streamChatKeyAttempt(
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
    ): KeyAttemptResult {
        // Passes its arguments straight on; it exists so a custom endpoint fits the (key,
        // collector) shape that runWithKeyRotation calls.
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

    // A connection error counts as a failed key, like an HTTP error.
    private suspend fun execute(request: Request, collector: FlowCollector<String>): KeyAttemptResult = try {
        // use closes the response, and with it the body stream that emitReply reads, whether
        // reading ends normally or throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // No text is emitted for a non-2xx answer, which is what lets rotation move on to
                // the next key safely.
                KeyAttemptResult.Failure(response.code, response.body?.string().orEmpty())
            } else {
                emitReply(response, collector)
                // Success is returned only after the whole stream has been read, so a key counts
                // as working only once its reply is complete.
                KeyAttemptResult.Success
            }
        }
    } catch (e: IOException) {
        // Only IOException becomes a Failure with code -1, e.g. a timeout or a refused connection.
        // A CancellationException is not an IOException, so cancelling the flow still stops it.
        KeyAttemptResult.Failure(-1, e.message ?: e.toString())
    }

    /**
     * Emits the text of each SSE "data:" event until [DONE]. A reply without events is read whole
     * and its text emitted once.
     */
    private suspend fun emitReply(response: Response, collector: FlowCollector<String>) {
        // A null body returns without emitting anything, and execute still reports Success.
        val reader = BufferedReader(InputStreamReader(response.body?.byteStream() ?: return, Charsets.UTF_8))
        val plain = StringBuilder()
        var sawEvents = false
        while (true) {
            val line = reader.readLine() ?: break
            // Only data: lines are events. event:, id: and blank separator lines are ignored once
            // an event has been seen.
            if (line.startsWith("data:")) {
                sawEvents = true
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                // A data line that is not JSON, or that has no text in a known place, is skipped.
                // E.g. data: {"choices":[{"delta":{"content":"He"}}]} emits He, while a delta that
                // holds only a role emits nothing.
                val text = try { textOf(JSONObject(data)) } catch (_: Exception) { null }
                if (!text.isNullOrEmpty()) collector.emit(text)
            } else if (!sawEvents) {
                // Lines before the first event are kept in case the server sent a plain body
                // instead of a stream; after an event they are dropped.
                plain.append(line).append('\n')
            }
        }
        // E.g. a non-streamed body {"choices":[{"message":{"content":"Hi"}}]} emits Hi once, and a
        // plain-text body is emitted trimmed but otherwise as it is.
        if (!sawEvents && plain.isNotBlank()) collector.emit(extractTextFromAnyBody(plain.toString()))
    }

    /** The reply text of a JSON body or stream event of the known shapes, or null. */
    private fun textOf(json: JSONObject): String? {
        // Once choices[0] exists it decides the answer, even when that answer is null, and the
        // later shapes are not tried. The delta object is used if present, otherwise message; if
        // neither has string content, the choice's text is used.
        json.optJSONArray("choices")?.optJSONObject(0)?.let { choice ->
            return (choice.optJSONObject("delta") ?: choice.optJSONObject("message"))?.opt("content") as? String
                ?: choice.opt("text") as? String
        }
        // A top-level delta carries text in Anthropic's content_block_delta events; other
        // Anthropic events have no string there and give null.
        json.optJSONObject("delta")?.let { return it.opt("text") as? String }
        // The first element of a content array, the shape of a non-streamed Anthropic reply.
        json.optJSONArray("content")?.optJSONObject(0)?.let { return it.opt("text") as? String }
        // A message object whose content is an array rather than a string gives null here.
        json.optJSONObject("message")?.let { return it.opt("content") as? String }
        // Last resort: the first of these keys that holds a string, in this order. Numbers or
        // objects under them are skipped, e.g. {"result":5,"reply":"ok"} gives ok.
        return listOf("response", "text", "output", "content", "answer", "result", "generated_text", "reply")
            .firstNotNullOfOrNull { json.opt(it) as? String }
    }

    // A JSON body of a known shape gives its text; anything else is the text itself.
    internal fun extractTextFromAnyBody(body: String): String {
        val trimmed = body.trim()
        // A body that is not a JSON object, such as plain text or a JSON array, comes back trimmed
        // but otherwise unchanged, as does a JSON object of no known shape.
        return try { textOf(JSONObject(trimmed)) ?: trimmed } catch (_: Exception) { trimmed }
    }

    // Only the last six history entries are considered; error or blank ones among them are
    // dropped. The new prompt always goes last.
    private fun chatMessages(system: String?, history: List<AiMessage>, prompt: String) = JSONArray().apply {
        // null leaves out the system message, for APIs that take the system text in a separate
        // field.
        if (system != null) put(JSONObject().put("role", "system").put("content", system))
        // The window is taken before filtering, so it can end up with fewer than six; if two of
        // the last six are errors, four remain. Any role other than USER is sent as assistant.
        history.takeLast(6).filter { !it.isError && it.content.isNotBlank() }.forEach { m ->
            put(JSONObject().put("role", if (m.role == MessageRole.USER) "user" else "assistant").put("content", m.content))
        }
        put(JSONObject().put("role", "user").put("content", prompt))
    }

    internal fun buildSystemPrompt(
        currentFileName: String,
        currentFileLanguage: String,
        currentFileContent: String,
        selectedSnippet: String,
        repoContext: String,
    ): String = buildString {
        // The instruction line is always present; each context block is added only when its value
        // is not blank.
        append("You are OpenCodex, an AI coding assistant inside a mobile code editor. Answer concisely and put code in fenced code blocks.")
        // The language is added even when it is blank, giving e.g. Current file: main.kt ().
        if (currentFileName.isNotBlank()) append("\n\nCurrent file: $currentFileName ($currentFileLanguage)")
        // File content follows on the next line with no heading, and it is added even when the
        // file name is blank.
        if (currentFileContent.isNotBlank()) append("\n```\n$currentFileContent\n```")
        if (selectedSnippet.isNotBlank()) append("\n\nSelected code:\n```\n$selectedSnippet\n```")
        // repoContext is appended as given, with no fence or heading.
        if (repoContext.isNotBlank()) append("\n\n$repoContext")
    }

    /**
     * Builds a custom endpoint's request. GET endpoints (and GET_QUERY) send [prompt] in the URL,
     * as {{prompt}} or as the query parameter; the others POST the payload style's body. The key
     * goes into the auth header, or into the query when the header name is "query".
     */
    internal fun buildCustomRequest(
        endpoint: CustomAiEndpoint,
        apiKey: String,
        prompt: String,
        model: String,
        history: List<AiMessage>,
        systemPrompt: String,
        userPrompt: String,
        streaming: Boolean,
    ): Request {
        // GET_QUERY forces a GET whatever the method is set to, and any GET sends no body,
        // whatever the payload style.
        val isGet = endpoint.method == CustomHttpMethod.GET || endpoint.payloadStyle == CustomPayloadStyle.GET_QUERY
        // {{prompt}} is URL-encoded in form style, so spaces become +, while {{model}} and {{key}}
        // are inserted as they are.
        val rawUrl = endpoint.url.trim()
            .replace("{{prompt}}", java.net.URLEncoder.encode(prompt, "UTF-8"))
            .replace("{{model}}", model)
            .replace("{{key}}", apiKey)
        // Parsing happens after substitution, so a placeholder that produces an invalid URL also
        // throws here; rotation does not catch this IllegalArgumentException.
        val urlBuilder = rawUrl.toHttpUrlOrNull()?.newBuilder()
            ?: throw IllegalArgumentException("Invalid endpoint URL: ${endpoint.url}")
        // The original URL is checked, so a URL with a {{prompt}} placeholder carries the prompt
        // only there and never a second time as a parameter.
        if (isGet && !endpoint.url.contains("{{prompt}}")) {
            urlBuilder.addQueryParameter(endpoint.queryParamName.ifBlank { "prompt" }, prompt)
        }
        // An auth header name of query, in any case, puts the key in the URL instead; the prefix
        // field then names the parameter, or key when it is blank. E.g. prefix blank and key abc
        // add key=abc to the query.
        if (apiKey.isNotBlank() && endpoint.authHeaderName.equals("query", ignoreCase = true)) {
            urlBuilder.addQueryParameter(endpoint.authHeaderPrefix.trim().ifBlank { "key" }, apiKey)
        }
        val builder = Request.Builder().url(urlBuilder.build())
        if (apiKey.isNotBlank() && endpoint.authHeaderName.isNotBlank() &&
            !endpoint.authHeaderName.equals("query", ignoreCase = true)
        ) {
            // Prefix and key are joined with no space in between, so a prefix of Bearer with its
            // trailing space and key abc give Bearer abc.
            builder.header(endpoint.authHeaderName, "${endpoint.authHeaderPrefix}$apiKey")
        }
        // Extra headers come after the auth header and header() replaces, so an extra header with
        // the same name wins. Pairs with a blank name or value are skipped, and {{key}} in a value
        // becomes the key.
        endpoint.extraHeaders.forEach { (name, value) ->
            if (name.isNotBlank() && value.isNotBlank()) builder.header(name.trim(), value.replace("{{key}}", apiKey))
        }
        if (isGet) return builder.get().build()
        val body = when (endpoint.payloadStyle) {
            CustomPayloadStyle.OPENAI_CHAT -> JSONObject().apply {
                put("model", model)
                put("stream", streaming)
                put("messages", chatMessages(systemPrompt, history, userPrompt))
            }.toString()
            // Only the combined system-plus-prompt text is sent; history is not included.
            CustomPayloadStyle.PROMPT_JSON -> JSONObject().put("prompt", prompt).toString()
            // Template values are JSON-escaped without their quotes, as the template supplies them.
            else -> endpoint.bodyTemplate
                .replace("{{prompt}}", JSONObject.quote(prompt).removeSurrounding("\""))
                .replace("{{model}}", model)
                .replace("{{key}}", apiKey)
        }
        // Template bodies are sent with the JSON content type as well, whatever the template
        // holds.
        return builder.post(body.toRequestBody(jsonMediaType)).build()
    }

    /** Ollama — single-request streaming chat. */
    private suspend fun streamOllama(
        collector: FlowCollector<String>,
        baseUrl: String,
        modelId: String,
        currentFileName: String,
        currentFileLanguage: String,
        currentFileContent: String,
        selectedSnippet: String,
        repoContext: String,
        history: List<AiMessage>,
        prompt: String,
    ) {
        // Builds the same message list as chatMessages, by hand: system context first, up to six
        // recent history entries, then the prompt.
        val root = JSONObject().apply {
            put("model", modelId)
            put("stream", true)
        }
        val messages = JSONArray()
        val systemCtx = buildSystemPrompt(
            currentFileName = currentFileName,
            currentFileLanguage = currentFileLanguage,
            currentFileContent = currentFileContent,
            selectedSnippet = selectedSnippet,
            repoContext = repoContext,
        )
        messages.put(JSONObject().apply {
            put("role", "system")
            put("content", systemCtx)
        })
        // The last six entries are taken before errors and blanks are filtered out, so fewer than
        // six can remain.
        history.takeLast(6).forEach { m ->
            if (!m.isError && m.content.isNotBlank()) {
                messages.put(JSONObject().apply {
                    put("role", if (m.role == MessageRole.USER) "user" else "assistant")
                    put("content", m.content)
                })
            }
        }
        messages.put(JSONObject().apply {
            put("role", "user")
            put("content", prompt)
        })
        root.put("messages", messages)

        // No auth header is sent; the base URL alone selects the server.
        val request = Request.Builder()
            .url("$baseUrl/api/chat")
            .post(root.toString().toRequestBody(jsonMediaType))
            .build()

        // Unlike execute, this does not catch IOException. It leaves streamChat as a thrown error
        // and makes testConnection fail through its catch.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The error goes into the reply stream as text starting with Error:, which
                // testConnection checks for; streamChat passes it downstream like any other chunk.
                collector.emit("Error: HTTP ${response.code} from Ollama server:\n${response.body?.string()}")
                return
            }
            response.body?.byteStream()?.let { bodyStream ->
                // The reader is released when the response is closed.
                val reader = BufferedReader(InputStreamReader(bodyStream, Charsets.UTF_8))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // Each line is one JSON object. Lines that fail to parse are skipped, and
                    // lines with no message or with empty content emit nothing.
                    val chunk = line!!.trim()
                    if (chunk.isNotEmpty()) {
                        try {
                            val json = JSONObject(chunk)
                            val msgObj = json.optJSONObject("message")
                            val text = msgObj?.optString("content") ?: ""
                            if (text.isNotEmpty()) {
                                collector.emit(text)
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        }
    }

    /** Test endpoint with at least one key (or a single empty key). */
    internal suspend fun testCustomEndpointAttempt(endpoint: CustomAiEndpoint): Result<String> {
        // Unlike rotation, every key is tried even after one passes, so the result can say how
        // many keys work.
        return try {
            if (endpoint.url.isBlank()) {
                return Result.failure(IllegalArgumentException("Endpoint URL cannot be empty."))
            }
            val keysToTest = if (endpoint.apiKeys.isEmpty()) listOf("") else endpoint.apiKeys
            var successKeys = 0
            var lastErr = ""
            for (key in keysToTest) {
                // runCatching makes a thrown error, such as an invalid URL or a timeout, count as
                // a failed key instead of ending the test.
                val attempt = runCatching {
                    val model = endpoint.model.ifBlank { "default" }
                    // streaming=false and a short fixed system prompt keep the test to one
                    // non-streamed request; non-chat payload styles receive just hello.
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
                            Result.success(extractTextFromAnyBody(body).take(70).replace("\n", " "))
                        } else {
                            Result.failure(Exception("HTTP ${resp.code}: ${body.take(120)}"))
                        }
                    }
                }.getOrElse { Result.failure(it) }
                if (attempt.isSuccess) {
                    successKeys++
                } else {
                    // Only the message of the last failing key reaches the final error.
                    lastErr = attempt.exceptionOrNull()?.message ?: "Request failed"
                }
            }
            if (successKeys > 0) {
                // The key count is shown only when more than one key is stored, e.g. three keys
                // with two passing give (2/3 keys passed); with one key or none there is no
                // suffix.
                val suffix = if (endpoint.apiKeys.size <= 1) "" else " ($successKeys/${keysToTest.size} keys passed)"
                Result.success("${endpoint.name} [${endpoint.method.label}] connected$suffix!")
            } else {
                Result.failure(Exception("${endpoint.name} failed: $lastErr"))
            }
        } catch (e: Exception) {
            Result.failure(Exception(e.localizedMessage ?: "Custom endpoint test failed", e))
        }
    }

    // ── Models ───────────────────────────────────────────────────────────────

    internal suspend fun fetchAvailableModelsResult(
        provider: AiProvider,
        customEndpoint: CustomAiEndpoint?
    ): Result<List<AiModel>> { return try {
        // The provider's presets are the base of every list, and a live list adds only ids the
        // presets lack; CUSTOM is the exception and returns live models alone.
        val curated = AiModel.PRESETS.filter { it.provider == provider }

        when (provider) {
            // No network call is made: the free provider lists only presets.
            AiProvider.OPENCODEX_FREE -> Result.success(curated)

            AiProvider.OPENROUTER -> {
                // The list is fetched even without a key, and only the first stored key is sent.
                val keys = preferencesManager.openRouterApiKeysFlow.first()
                val reqBuilder = Request.Builder()
                    .url("https://openrouter.ai/api/v1/models")
                    .addHeader("HTTP-Referer", "https://github.com/example-dev/sample-ide")
                    .addHeader("X-Title", "OpenCodex Android IDE")
                    .get()
                if (keys.isNotEmpty()) {
                    reqBuilder.addHeader("Authorization", "Bearer ${keys.first()}")
                }

                client.newCall(reqBuilder.build()).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        return Result.failure(Exception("OpenRouter models HTTP ${response.code}"))
                    }
                    // Models without context_length get 180 × 1000 = 180,000 tokens.
                    val fetched = parseOpenAiStyleModels(raw, AiProvider.OPENROUTER, defaultContextWindow = 180)
                    Result.success(mergePresetAndLiveModels(curated, fetched))
                }
            }

            AiProvider.GEMINI -> {
                val keys = preferencesManager.geminiApiKeysFlow.first()
                // Having no keys is not an error here: the presets are returned.
                if (keys.isEmpty()) return Result.success(curated)

                var lastErr = "Unable to fetch Gemini models"
                // Keys are tried in order until one returns a list; the first success returns at
                // once.
                for (key in keys) {
                    val attempt = fetchGeminiModelsWithKey(key)
                    if (attempt.isSuccess) {
                        val fetched = attempt.getOrThrow()
                        return Result.success(mergePresetAndLiveModels(curated, fetched))
                    }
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
                                return@use Result.failure(Exception("OpenAI models HTTP ${response.code}"))
                            }
                            // E.g. an id like gpt-x-audio is dropped for containing audio, o1-mini
                            // is kept, and ids such as text-embedding ones fail the prefix test.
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
                            // Anthropic's list is read with the OpenAI-style parser: its data
                            // array, with display_name used for the name.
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
                // Unlike chat, a blank Ollama URL is not an error here: the presets are returned.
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
                    val root = JSONObject(raw)
                    val models = root.optJSONArray("models") ?: JSONArray()
                    val parsed = buildList {
                        for (i in 0 until models.length()) {
                            val item = models.optJSONObject(i) ?: continue
                            // The name field is used, else model; entries with neither are
                            // skipped.
                            val modelId = item.optString("name", "").ifBlank { item.optString("model", "") }.trim()
                            if (modelId.isEmpty()) continue
                            val sizeBytes = item.optLong("size", 0L).takeIf { it > 0L }
                            val subtitle = if (sizeBytes != null) {
                                // Size is shown in units of 1,073,741,824 bytes with one decimal,
                                // e.g. 4,294,967,296 bytes give 4.0 GB local model.
                                String.format(Locale.US, "%.1f GB local model", sizeBytes / 1_073_741_824.0)
                            } else {
                                "Local Ollama model"
                            }
                            add(
                                AiModel(
                                    id = modelId,
                                    name = modelId,
                                    provider = AiProvider.OLLAMA,
                                    description = subtitle,
                                    isLiveFetched = true
                                )
                            )
                        }
                    }
                    Result.success(mergePresetAndLiveModels(curated, parsed))
                }
            }

            AiProvider.CUSTOM -> {
                // An endpoint passed in is used as it is; otherwise the active one from
                // preferences.
                val ep = customEndpoint ?: getActiveCustomEndpoint()
                    ?: return Result.failure(IllegalArgumentException("No custom endpoint configured."))
                val modelsUrl = deriveModelsEndpointUrl(ep.url)
                    ?: return Result.failure(IllegalArgumentException("Cannot derive /models URL from ${ep.url}"))
                val keysToTry: List<String> = if (ep.apiKeys.isEmpty()) listOf("") else ep.apiKeys
                var lastErr: String = "No models returned by ${ep.name}"
                for (k in keysToTry) {
                    val urlBuilder = modelsUrl.toHttpUrlOrNull()?.newBuilder() ?: continue
                    // Key placement follows buildCustomRequest: a query parameter when the auth
                    // header name is query, otherwise the auth header with its prefix.
                    if (k.isNotBlank() && ep.authHeaderName.equals("query", ignoreCase = true)) {
                        val paramName = ep.authHeaderPrefix.trim().ifBlank { "key" }
                        urlBuilder.addQueryParameter(paramName, k)
                    }
                    val reqBuilder = Request.Builder().url(urlBuilder.build()).get()
                    // addHeader appends rather than replaces, so here an extra header and an auth
                    // header with the same name are both sent, unlike in buildCustomRequest.
                    ep.extraHeaders.forEach { (name, value) ->
                        if (name.isNotBlank() && value.isNotBlank()) {
                            reqBuilder.addHeader(name.trim(), value.replace("{{key}}", k))
                        }
                    }
                    if (k.isNotBlank() && ep.authHeaderName.isNotBlank() &&
                        !ep.authHeaderName.equals("query", ignoreCase = true)
                    ) {
                        reqBuilder.addHeader(ep.authHeaderName, "${ep.authHeaderPrefix}$k")
                    }
                    val attempt: Result<List<AiModel>> = runCatching {
                        client.newCall(reqBuilder.build()).execute().use { response ->
                            val raw = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                return@use Result.failure(Exception("HTTP ${response.code}"))
                            }
                            val fetched = parseFlexibleModelsResponse(raw, AiProvider.CUSTOM)
                            // An empty catalog counts as a failure so that the next key is tried;
                            // custom lists are not merged with presets.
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
        // Any exception, including JSON errors from a malformed list, ends as a failed Result with
        // the original as its cause; the early returns above hand back their own Results directly.
        Result.failure(Exception(t.localizedMessage ?: "Failed to fetch models", t))
    } }

    // Live entries whose id a preset already has are left out; presets come first.
    internal fun mergePresetAndLiveModels(curated: List<AiModel>, fetched: List<AiModel>): List<AiModel> =
        curated + fetched.filter { live -> curated.none { it.id.equals(live.id, ignoreCase = true) } }

    /**
     * Models of an OpenAI-style list ({"data": [{"id": ...}]}), marked live. A model without a
     * context length gets [defaultContextWindow] thousand tokens.
     */
    internal fun parseOpenAiStyleModels(
        raw: String,
        provider: AiProvider,
        defaultContextWindow: Int = 128,
        filter: (String) -> Boolean = { true }
    ): List<AiModel> {
        // A body that is not a JSON object throws here, and a missing data array gives an empty
        // list.
        val data = JSONObject(raw).optJSONArray("data") ?: JSONArray()
        return buildList {
            for (i in 0 until data.length()) {
                val item = data.optJSONObject(i) ?: continue
                // The models/ prefix is removed before filtering, so filters see bare ids.
                val id = item.optString("id").removePrefix("models/").trim()
                if (id.isEmpty() || !filter(id)) continue
                // The name falls back from display_name to name to id, and the description is cut
                // to 160 characters. context_length is used only when present; otherwise e.g. the
                // default 128 gives 128,000.
                add(
                    AiModel(
                        id = id,
                        name = item.optString("display_name").ifBlank { item.optString("name") }.ifBlank { id },
                        provider = provider,
                        description = item.optString("description").ifBlank { "Live model from your account" }.take(160),
                        contextLength = item.optInt("context_length", defaultContextWindow * 1000),
                        isLiveFetched = true
                    )
                )
            }
        }
    }

    // Gemini's OpenAI-compatible model list; ids containing "3.8" first, then by id descending.
    internal suspend fun fetchGeminiModelsWithKey(key: String): Result<List<AiModel>> = runCatching {
        val req = Request.Builder()
            .url("https://generativelanguage.googleapis.com/v1beta/openai/models")
            .addHeader("Authorization", "Bearer $key")
            .get()
            .build()
        client.newCall(req).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The throw happens inside runCatching, so a non-2xx status comes back as a failed
            // Result, not as an exception.
            if (!response.isSuccessful) throw IOException("Gemini models HTTP ${response.code}")
            // Ids containing 3.8 come first, then the rest in descending string order, which is
            // lexical: gemini-9 sorts before gemini-10.
            parseOpenAiStyleModels(raw, AiProvider.GEMINI, defaultContextWindow = 1000) { it.startsWith("gemini") }
                .sortedWith(compareByDescending<AiModel> { it.id.contains("3.8") }.thenByDescending { it.id })
        }
    }

    // The active endpoint, or the first one when the active id matches none.
    internal suspend fun getActiveCustomEndpoint(): CustomAiEndpoint? {
        val endpoints = preferencesManager.customAiEndpointsFlow.first()
        val activeId = preferencesManager.activeCustomAiIdFlow.first()
        // Returns null only when no endpoints are stored.
        return endpoints.firstOrNull { it.id == activeId } ?: endpoints.firstOrNull()
    }

    /**
     * ".../v1/chat/completions" and ".../completions" become ".../models"; a path with /v1 gets
     * "/v1/models". Other URLs have no known model list.
     */
    internal fun deriveModelsEndpointUrl(url: String): String? {
        // A URL that does not parse gives null.
        val httpUrl = url.trim().toHttpUrlOrNull() ?: return null
        val path = httpUrl.encodedPath
        // The checks run in this order on the encoded path: /v1/chat/completions gives /v1/models,
        // /api/completions gives /api/models, /v1/generate gives /v1/models, and /generate gives
        // null.
        val base = when {
            "/chat/completions" in path -> path.substringBefore("/chat/completions")
            "/completions" in path -> path.substringBefore("/completions")
            "/v1" in path -> path.substringBefore("/v1") + "/v1"
            else -> return null
        }
        // The query string is dropped, so parameters in the chat URL's query are not carried over;
        // scheme, host and port stay.
        return httpUrl.newBuilder().encodedPath(base.trimEnd('/') + "/models").query(null).build().toString()
    }

    // Accepts {"data": [...]}, {"models": [...]} or a bare array, of ids or of objects.
    internal fun parseFlexibleModelsResponse(raw: String, provider: AiProvider): List<AiModel> {
        val trimmed = raw.trim()
        // The first character after trimming decides: [ means a bare array, and anything else is
        // parsed as an object, which throws if the text is not one.
        val items = if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed).let {
            it.optJSONArray("data") ?: it.optJSONArray("models") ?: JSONArray()
        }
        return buildList {
            for (i in 0 until items.length()) {
                val item = items.opt(i)
                // An object gives its id, else its name, else its model; any other item becomes
                // its string form. A models/ prefix is stripped, and blank ids are skipped.
                val id = (if (item is JSONObject) item.optString("id").ifBlank { item.optString("name") }.ifBlank { item.optString("model") } else item?.toString().orEmpty())
                    .removePrefix("models/").trim()
                if (id.isEmpty()) continue
                add(AiModel(id, id, provider, "Live model from ${provider.displayName}", isLiveFetched = true))
            }
        }
    }
}
