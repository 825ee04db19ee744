/*
 * Exercises the editor's AI assistant sheet end to end under Robolectric. Each test opens a
 * project through EditorJobsBase and gives the app a provider key and model that the StandIns
 * server also knows. It then opens a file and drives the sheet by test tags. The tests check only
 * what reaches the screen, the view model or the project's files. Every wait idles the main looper
 * while polling, so work posted from background threads gets to run.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.domain.model.AiProvider
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorAiJobsTest : EditorJobsBase() {
    /**
     * The key and models are registered on the server first, so the app's later model list and
     * requests find them. Then the project opens and the app gets the same key with gpt-a
     * selected. The first map key opens in the editor, since mapOf keeps insertion order.
     */
    private fun openAiWithOpenAi(files: Map<String, String>) {
        standIns.server!!.addKey("openai", "sk-1")
        standIns.server!!.addModels("openai", "gpt-a", "gpt-b")
        openProject(files)
        vm.addProviderApiKeys(AiProvider.OPENAI, "sk-1")
        vm.switchAiProviderAndModel(AiProvider.OPENAI, "gpt-a")
        openFile(files.keys.first())
        click("editor_ai_button")
        waitFor(hasTestTag("ai_assistant_sheet"))
    }

    /**
     * Polls for up to ten seconds; a file that does not exist yet reads as not matching instead of
     * throwing.
     */
    private fun fileBecomes(path: String, text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        File(root, path).takeIf { it.exists() }?.readText() == text
    }

    /** Scrolls the switcher's model list to the row of [id] ("PROVIDER:model"), which shows only when the list holds it. */
    private fun modelRow(id: String) = compose.waitUntil(10_000) {
        // A failed scroll, while the row is not yet in the list, is caught and counts as not yet,
        // so the wait retries until the timeout.
        runCatching { compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("in_chat_model_switcher_dialog"))).performScrollToNode(hasTestTag("model_row_$id")) }.isSuccess
    }

    private fun send(prompt: String) {
        type("ai_prompt_input", prompt)
        click("ai_send_button")
    }

    @Test
    fun aPromptWithTheOpenFileStreamsAReplyAndClearEmptiesTheChat() {
        openAiWithOpenAi(mapOf("main.py" to "print(1)\n"))
        // The context label is expected to show the open file's name and its detected language.
        waitFor(hasTestTag("ai_context_label") and hasText("main.py • Python"))
        send("hello there")
        // The reply is expected to contain the prompt's text inside an assistant message.
        waitFor(hasText("hello there") and hasAnyAncestor(hasTestTag("ai_message_assistant")))
        click("ai_clear_chat_button")
        // Clearing must remove the user's message too, not just the reply.
        waitFor(hasTestTag("ai_message_user"), gone = true)
    }

    @Test
    fun cancelStopsAStreamThatHangs() {
        // Port 0 binds any free port. The socket never answers, so the Ollama stream opened
        // against it hangs until cancelled.
        val silent = ServerSocket(0)
        openProject(mapOf("main.py" to "print(1)\n"))
        runBlocking { PreferencesManager(compose.activity).setOllamaUrl("http://127.0.0.1:${silent.localPort}") }
        // Any model name will do here; the request never gets a reply.
        vm.switchAiProviderAndModel(AiProvider.OLLAMA, "m")
        openFile("main.py")
        click("editor_ai_button")
        send("wait")
        click("ai_stop_button")
        // The send button returning shows the sheet has left its generating state.
        waitFor(hasTestTag("ai_send_button"))
        assertEquals(false, vm.isAiGenerating.value)
        // The cancelled reply is not marked as an error, also once its connection fails.
        silent.close()
        // The failure of the closed connection reaches the app on another thread, so real time is
        // given for it to land.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertEquals(false, vm.aiMessages.value.last().isError)
    }

    @Test
    fun aReplysCodeIsAppliedAsANewFileAndAsASearchReplaceEdit() {
        openAiWithOpenAi(mapOf("main.py" to "print(1)\nprint(3)\n"))
        // The reply carries this "File:" header and fenced block back. The app is then expected to
        // offer it as an edit of new.py.
        send("File: new.py\n```python\nprint(42)\n```")
        waitFor(hasText("Apply to new.py"))
        // Several nodes can carry the same label, so the latest one is clicked by its semantics
        // action.
        compose.onAllNodes(hasText("Apply to new.py")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The file holds just the block's code, with no trailing newline.
        fileBecomes("new.py", "print(42)")
        click("ai_clear_chat_button")
        // The expected result replaces the first line with print(2) and keeps print(3). The file
        // goes from "print(1)\nprint(3)\n" to "print(2)\nprint(3)\n".
        send("File: main.py\n```python\n<<<<<<< SEARCH\nprint(1)\n\nprint(2)\n>>>>>>> REPLACE\n```")
        waitFor(hasText("Apply to main.py"))
        compose.onAllNodes(hasText("Apply to main.py")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        fileBecomes("main.py", "print(2)\nprint(3)\n")
    }

    @Test
    fun theSwitcherListsTheStandInsModelsAndSwitchesProviderAndModel() {
        // The file stays empty; this test needs only the sheet open.
        openAiWithOpenAi(mapOf("main.py" to ""))
        standIns.server!!.addKey("openrouter", "or-1")
        standIns.server!!.addModels("openrouter", "vendor/model-x")
        vm.addProviderApiKeys(AiProvider.OPENROUTER, "or-1")
        click("ai_model_pill")
        // Seeing gpt-b, the second model the server lists, shows the switcher loaded OpenAI's list
        // from the server.
        modelRow("OPENAI:gpt-b")
        click("switcher_provider_OPENROUTER")
        modelRow("OPENROUTER:vendor/model-x")
        click("model_row_OPENROUTER:vendor/model-x")
        // The pill is matched by substring, so any extra text it shows beside the model name does
        // not matter.
        waitFor(hasText("model-x", substring = true) and hasAnyAncestor(hasTestTag("ai_model_pill")))
    }
}
