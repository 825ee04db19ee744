/*
 * Checks that a Python missing-module error leads OutputRecommendationEngine to suggest installing
 * pyyaml when the import name is yaml.
 */
package dev.sydenix.opencodex.core.runner

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class OutputRecommendationEngineTest {
    @Test
    fun anImportNameIsInstalledUnderItsPipPackageName() {
        // A project path that does not exist still yields a profile.
        val profile = ProjectExecutionEngine.detectProjectProfile("id", "p", File("/no/such/project"))
        // Of all the toolchain entries, only the python3 path is set.
        val toolchain = DeviceToolchainInfo(null, null, null, null, null, null, null, "/usr/bin/python3", null, null, null)
        val logs = listOf(OutputLogEntry(tag = "ERR", message = "ModuleNotFoundError: No module named 'yaml'", level = LogLevel.STDERR))
        // Exit code 1 with this stderr line is enough for a recommendation, so the result is
        // non-null.
        val rec = OutputRecommendationEngine.analyzeFailure("python3 main.py", 1, profile, logs, toolchain, false)!!
        assertEquals(listOf("pyyaml"), rec.packagesToInstall)
    }
}
