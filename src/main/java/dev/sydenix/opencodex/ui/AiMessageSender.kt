/*
 * Streams one assistant reply into the view model's message list, adding repository context when
 * repo scope is on and the root is an existing directory. Each chunk goes through
 * appendAssistantChunk with one shared buffer. A failure appends an error marker, and cleanup
 * clears the generating and streaming flags. Only the entry with assistantMsgId changes, so that
 * entry must already be in the list.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.data.ai.RepoContextBuilder
import dev.sydenix.opencodex.domain.model.AiMessage
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Streams the assistant response for the current prompt, mutating the
 * ViewModel's `_aiMessages` flow as chunks arrive. Guarantees the
 * "finalize streaming flags" cleanup runs even if the user cancels
 * mid-token via `CancellationException`.
 */
internal class AiMessageSender(
    private val repoScopeActive: Boolean,
    private val projectRootPath: String?,
    private val viewModel: OpenCodexViewModel,
    private val prompt: String,
    private val currentFileName: String?,
    private val currentFileLanguage: String?,
    private val currentFileContent: String?,
    private val selectedSnippet: String?,
    private val assistantMsgId: String,
) {
    suspend fun send() {
        val accumulated = StringBuilder()
        try {
            var repoContext: String? = null
            if (repoScopeActive && projectRootPath != null) {
                val rootFile = File(projectRootPath)
                if (rootFile.exists() && rootFile.isDirectory) {
                    repoContext = RepoContextBuilder.build(rootFile).formattedPromptContext
                }
            }
            // The reply's own entry is left out of the history, so the partial answer is not sent
            // back as context.
            viewModel.aiRepository.streamChat(
                prompt = prompt,
                conversationHistory = viewModel._aiMessages.value.filter { it.id != assistantMsgId },
                currentFileName = currentFileName,
                currentFileLanguage = currentFileLanguage,
                currentFileContent = currentFileContent,
                selectedText = selectedSnippet,
                repoContext = repoContext
            ).collect { chunk -> viewModel.appendAssistantChunk(accumulated, assistantMsgId, chunk) }

        } catch (error: Exception) {
            // A cancelled reply keeps what streamed and is not an error, whatever ended its stream.
            currentCoroutineContext().ensureActive()
            // With no message, the text ends in "[Error: Generation failed]", and any text
            // streamed before it is kept.
            val errMessage = error.localizedMessage ?: "Generation failed"
            accumulated.append("\n[Error: $errMessage]")
            viewModel._aiMessages.value = viewModel._aiMessages.value.map { msg ->
                if (msg.id == assistantMsgId) msg.copy(content = accumulated.toString(), isError = true)
                else msg
            }
        } finally {
            viewModel._isAiGenerating.value = false
            // Leading whitespace is trimmed and case is ignored, so text like "  error: quota"
            // still flags the message even when no exception was thrown.
            val finalText = accumulated.toString().trimStart()
            val looksLikeError = finalText.startsWith("Error:", ignoreCase = true) ||
                finalText.startsWith("[Error:", ignoreCase = true)
            viewModel._aiMessages.value = viewModel._aiMessages.value.map { msg ->
                if (msg.id == assistantMsgId) {
                    msg.copy(
                        isStreaming = false,
                        isError = msg.isError || looksLikeError
                    )
                } else msg
            }
        }
    }
}
