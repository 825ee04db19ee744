/*
 * Builds a repository context from a temporary directory and checks its file count, tree text,
 * key-file order and prompt text.
 */
package dev.sydenix.opencodex.data.ai

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RepoContextBuilderTest {
    @Test
    fun contextListsTreeAndArchitectureFilesFirst() = runBlocking {
        val dir = Files.createTempDirectory("repo").toFile()
        File(dir, "src").mkdirs()
        File(dir, "src/App.kt").writeText("class App")
        File(dir, "README.md").writeText("# Demo")
        File(dir, "build").mkdirs()
        // The file under build/ is expected to be left out of the context.
        File(dir, "build/Gen.kt").writeText("class Gen")

        val context = RepoContextBuilder.build(dir)

        // Two files are counted, src/App.kt and README.md; build/Gen.kt is excluded.
        assertEquals(2, context.totalFiles)
        assertTrue(context.fileTreeString.contains("App.kt"))
        assertFalse(context.fileTreeString.contains("Gen.kt"))
        // README.md comes before the source file in the key-files summary.
        assertTrue(context.keyFilesSummary.indexOf("README.md") < context.keyFilesSummary.indexOf("src/App.kt"))
        assertTrue(context.formattedPromptContext.contains("class App"))
        dir.deleteRecursively()
        // Without this, the block's last expression would be deleteRecursively's Boolean, and
        // JUnit needs a test method that returns Unit.
        Unit
    }
}
