package dev.sydenix.opencodex.data.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiCodePatcherTest {
    @Test
    fun newFileTakesTheAiCode() {
        val result = AiCodePatcher.applyPatch(null, "fun main() {}\n", "src/Main.kt")
        assertTrue(result.success)
        assertEquals(EditKind.NEW_FILE, result.editKind)
        assertEquals("fun main() {}\n", result.mergedContent)
    }

    // The divider literal is blanked, so only a blank line between SEARCH and REPLACE divides.
    @Test
    fun searchReplaceBlockEditsTheFile() {
        val existing = "fun a() {\n    val x = 1\n}\n"
        val ai = "<<<<<<< SEARCH\n    val x = 1\n\n    val x = 2\n>>>>>>> REPLACE"
        val result = AiCodePatcher.applyPatch(existing, ai, "A.kt")
        assertTrue(result.message, result.success)
        assertEquals("fun a() {\n    val x = 2\n}\n", result.mergedContent)
    }
}
