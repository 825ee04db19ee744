package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.MessageRole

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlin.io.use
import kotlin.text.Charsets

import kotlinx.coroutines.flow.FlowCollector

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** Ollama — single-request streaming chat. */
private suspend fun AiRepository.streamOllamaFlow(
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
        // Only the last six history entries are considered; error or blank ones among them are
        // dropped, so fewer than six may be sent.
        history.takeLast(6).forEach { m ->
            if (!m.isError && m.content.isNotBlank()) {
                messages.put(JSONObject().apply {
                    // Any role other than USER is sent as "assistant".
                    put("role", if (m.role == MessageRole.USER) "user" else "assistant")
                    put("content", m.content)
                })
            }
        }
        // The new prompt always goes last, after the system message and history.
        messages.put(JSONObject().apply {
            put("role", "user")
            put("content", prompt)
        })
        root.put("messages", messages)

        val request = Request.Builder()
            .url("$baseUrl/api/chat")
            .post(root.toString().toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-success status is emitted as a text chunk rather than thrown, so the flow
                // completes normally carrying the server's error body.
                collector.emit("Error: HTTP ${response.code} from Ollama server:\n${response.body?.string()}")
                return
            }
            response.body?.byteStream()?.let { pay ->
                // The reader is released when the response is closed.
                val reader = BufferedReader(InputStreamReader(pay, Charsets.UTF_8))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // Each non-blank line is parsed as its own JSON object; a malformed line is
                    // skipped instead of ending the stream.
                    val chunk = line!!.trim()
                    if (chunk.isNotEmpty()) {
                        try {
                            val json = JSONObject(chunk)
                            val msgObj = json.optJSONObject("message")
                            // Lines without a message or with empty content emit nothing.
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
