package dev.sydenix.opencodex.core.runner

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OutputRecommendationEngineTest {
    @Test
    fun aMissingModuleProposesItsPipPackageAndTheRerun() {
        val profile = ProjectExecutionEngine.detectProjectProfile("id", "p", File("/no/such/project"))
        val toolchain = DeviceToolchainInfo(null, null, null, null, null, null, null, "/usr/bin/python3", null, null, null)
        val logs = listOf(
            OutputLogEntry(tag = "ERR", message = "  File \"main.py\", line 1, in <module>", level = LogLevel.STDERR),
            OutputLogEntry(tag = "ERR", message = "ModuleNotFoundError: No module named 'yaml'", level = LogLevel.STDERR),
        )
        val rec = OutputRecommendationEngine.analyzeFailure("python3 main.py", 1, profile, logs, toolchain, false)!!
        assertEquals(RecommendationKind.PYTHON_PACKAGES, rec.kind)
        assertEquals(listOf("pyyaml"), rec.packagesToInstall)
        assertEquals("python3 main.py", rec.failedCommand)
        assertNull(OutputRecommendationEngine.analyzeFailure("python3 main.py", 0, profile, logs, toolchain, false))
    }
}
