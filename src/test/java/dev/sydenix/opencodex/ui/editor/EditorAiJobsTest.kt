package dev.sydenix.opencodex.ui.editor

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.domain.model.AiProvider
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorAiJobsTest : EditorJobsBase() {
    private fun send(prompt: String) {
        type("ai_prompt_input", prompt)
        click("ai_send_button")
    }

    @Test
    fun j26_cancelStopsAStreamThatHangs() {
        val silent = ServerSocket(0)
        openProject(mapOf("main.py" to "print(1)\n"))
        runBlocking { PreferencesManager(compose.activity).setOllamaUrl("http://127.0.0.1:${silent.localPort}") }
        vm.switchAiProviderAndModel(AiProvider.OLLAMA, "m")
        openFile("main.py")
        click("editor_ai_button")
        send("wait")
        click("ai_stop_button")
        waitFor(hasTestTag("ai_send_button"))
        assertEquals(false, vm.isAiGenerating.value)
        silent.close()
    }
}
