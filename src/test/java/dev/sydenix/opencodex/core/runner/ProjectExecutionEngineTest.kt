package dev.sydenix.opencodex.core.runner

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProjectExecutionEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun detectsAPythonProject() {
        val dir = tmp.newFolder("py")
        File(dir, "main.py").writeText("print('hi')\n")
        File(dir, "README.md").writeText("# py\n")
        val profile = ProjectExecutionEngine.detectProjectProfile("id", "py", dir)
        assertEquals(ProjectStack.PYTHON, profile.stack)
        assertEquals(listOf("Python"), profile.detectedLanguages)
        assertEquals(2, profile.totalFileCount)
        assertEquals(listOf("main.py"), profile.entryFiles)
        assertEquals("python3 main.py", profile.quickCommands.first())
    }

    @Test
    fun runsShellCommandsAndLogsTheirOutputAndExitCodes() = runBlocking {
        val dir = tmp.newFolder("sh")
        val logs = mutableListOf<OutputLogEntry>()
        assertEquals(0, ProjectExecutionEngine.executeShellCommand("echo hello", dir, dir, onLog = { logs += it }, onWorkingDirChanged = {}))
        assertEquals(listOf("OUT", "EXIT"), logs.map { it.tag })
        assertEquals("hello", logs.first().message)
        assertEquals(LogLevel.SUCCESS, logs.last().level)

        logs.clear()
        assertNotEquals(0, ProjectExecutionEngine.executeShellCommand("ls /no/such/dir", dir, dir, onLog = { logs += it }, onWorkingDirChanged = {}))
        assertEquals(listOf("ERR", "EXIT"), logs.map { it.tag })
        assertEquals(LogLevel.STDERR, logs.last().level)
    }
}
