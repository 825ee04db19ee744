package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.data.ai.RepoContextBuilder
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Asks the configured AI repository to debug a run's output. When the project
 * root exists it is passed along as repository context. The streamed reply is
 * written into the assistant message [assistantMsgId] of the output chat.
 */
internal suspend fun OpenCodexViewModel.debugOutputWithAi(
    projectRoot: java.io.File,
    fullPrompt: String,
    profile: ProjectExecutionProfile,
    assistantMsgId: String,
    userMsg: dev.sydenix.opencodex.domain.model.AiMessage,
) {
    // Shared by try, catch and finally, so an error note is appended after any partial reply and
    // the final check sees the full text.
    val accumulated = StringBuilder()
    try {
        // Build repository context from the project root when it is available.
        val repoContext = if (projectRoot.exists() && projectRoot.isDirectory) {
            RepoContextBuilder.build(projectRoot).formattedPromptContext
        } else {
            null
        }

        aiRepository.streamChat(
            fullPrompt,
            // Exclude both the placeholder assistant row and the user message
            // just appended from the history.
            _outputAiMessages.value.filter { it.id != assistantMsgId && it.id != userMsg.id },
            null,
            profile.stack.label,
            null,
            null,
            repoContext,
        ).collect(DebugOutputCollector(accumulated, this, assistantMsgId))
    } catch (e: Exception) {
        // A cancelled reply keeps what streamed and is not an error, whatever ended its stream.
        currentCoroutineContext().ensureActive()
        accumulated.append("\n[Error: ${e.localizedMessage ?: "AI debug failed"}]")
        _outputAiMessages.value = _outputAiMessages.value.map { message ->
            if (message.id == assistantMsgId) {
                message.copy(content = accumulated.toString(), isError = true)

            } else {
                message
            }
        }
    } finally {
        // Runs on success and on failure, so the generating flag is always reset.
        _isOutputAiGenerating.value = false
        // Finish the assistant message and flag replies that begin with an
        // error marker as errors.
        val finalText = accumulated.toString().trimStart()
        // Catches error text that arrives as ordinary reply content rather than as a thrown
        // exception.
        val looksLikeError = finalText.startsWith("Error:", ignoreCase = true) ||
            finalText.startsWith("[Error:", ignoreCase = true)
        _outputAiMessages.value = _outputAiMessages.value.map { message ->
            if (message.id == assistantMsgId) {
                // Combined with OR so an error flag set in the catch block is never cleared here.
                message.copy(isStreaming = false, isError = message.isError || looksLikeError)
            } else {
                message
            }
        }
    }
}
