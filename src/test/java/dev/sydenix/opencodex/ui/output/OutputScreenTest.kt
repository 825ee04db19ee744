package dev.sydenix.opencodex.ui.output

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.ui.OpenCodexViewModel
import dev.sydenix.opencodex.ui.StandIns
import dev.sydenix.opencodex.ui.home.Fresh
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OutputScreenTest {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(Fresh(standIns) { context, server ->
        // The AI debugger's provider: Ollama on the AI stand-in.
        server.addModels("ollama", "llama3")
        PreferencesManager(context).run { setAiProvider(AiProvider.OLLAMA.name); setOllamaUrl(server.httpUrl); setOllamaModel("llama3") }
    }).around(compose)

    private fun waitFor(matcher: SemanticsMatcher, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the log shows [text]. */
    private fun waitLog(text: String, ms: Long = 20_000) = compose.waitUntil(ms) {
        runCatching { compose.onNodeWithTag("output_logs").performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun project(name: String, vararg files: Pair<String, String>): File {
        val dir = File(compose.activity.filesDir, "projects/$name").apply { mkdirs() }
        files.forEach { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        return dir
    }

    private fun openOutput(name: String) {
        compose.onNodeWithTag("nav_output_tab").performClick()
        waitFor(hasTestTag("output_project_$name"))
        compose.onNodeWithTag("output_project_$name").performClick()
        waitFor(hasText("$name • ", substring = true))
    }

    private fun run(command: String) {
        compose.onNodeWithTag("output_command_input").performTextInput(command)
        compose.onNodeWithTag("output_send_button").performClick()
    }

    @Test
    fun pickingAProjectShowsItsProfileQuickCommandsAndToolchain() {
        project("Site", "index.html" to "<html></html>")
        project("Py", "main.py" to "print('hi')\n")
        openOutput("Py")
        compose.onNodeWithText("Py • Python • Python").assertExists()
        compose.onNodeWithText("python3 main.py").assertExists()
        compose.onNodeWithText("✓sh", substring = true).assertExists()
        compose.onNodeWithText("✓python3", substring = true).assertExists()
        compose.onNodeWithTag("output_project_Site").performClick()
        waitFor(hasText("Site • HTML / CSS / JS • HTML"))
        compose.onNodeWithText("preview index.html").assertExists()
    }

    @Test
    fun terminalRunsCommandsChangesFolderRecallsHistoryClearsAndStops() {
        project("Term", "a.txt" to "a", "sub/b.txt" to "b")
        openOutput("Term")
        compose.onNodeWithTag("output_send_button").assertIsNotEnabled()
        run("echo hello-out")
        waitLog("hello-out")
        run("ls")
        waitLog("a.txt")
        run("cd sub")
        waitLog("Working directory:")
        run("ls")
        waitLog("b.txt")
        run("exit 3")
        waitLog("exit code 3")
        compose.onNodeWithText("echo hello-out").performClick()
        waitFor(hasSetTextAction() and hasText("echo hello-out"))
        compose.onNodeWithTag("output_command_input").performTextClearance()
        compose.onNodeWithText("Clear").performClick()
        compose.waitUntil(5_000) { compose.onNodeWithTag("output_logs").onChildren().fetchSemanticsNodes().isEmpty() }
        run("sleep 30")
        waitFor(hasTestTag("output_stop_button"))
        compose.onNodeWithTag("output_stop_button").performClick()
        waitLog("Execution interrupted by user.")
        waitFor(hasTestTag("output_run_button"))
    }

    @Test
    fun pythonRunsAndAMissingModuleIsRecommendedInstalledAndItsLogShown() {
        // pip reads $HOME/.config/pip/pip.conf, and the runner sets HOME to the project: its index is a closed local port.
        project(
            "Py", "main.py" to "print('hi from python')\n", "bad.py" to "import leftpadx\n",
            ".config/pip/pip.conf" to "[global]\nindex-url = http://127.0.0.1:9/simple\nretries = 0\ntimeout = 2\n"
        )
        openOutput("Py")
        run("python3 main.py")
        waitLog("hi from python")
        waitLog("exit code 0")
        run("python3 bad.py")
        waitFor(hasText("Install Python package leftpadx"))
        compose.onNodeWithText("pip install leftpadx").assertExists()
        compose.onNodeWithText("Install & rerun").performClick()
        waitLog("Installing recommended packages: leftpadx")
        waitLog("requirement leftpadx", 60_000)
    }

    @Test
    fun previewOpensTheIndexPageAndCloseReturnsToTheLog() {
        project("Site", "index.html" to "<html><body>hi</body></html>")
        openOutput("Site")
        run("preview")
        waitFor(hasTestTag("output_web_preview"))
        compose.onNodeWithText("Close").performClick()
        waitFor(hasTestTag("output_logs"))
        assertTrue(compose.onAllNodes(hasTestTag("output_web_preview")).fetchSemanticsNodes().isEmpty())
        waitLog("Launching Built-in Web Console for index.html")
    }

    @Test
    fun scaffoldedApkFilesAppearAndTheProfileIsDetectedAgain() {
        val dir = project("R&D \$x", "README.md" to "hi")
        openOutput("R&D \$x")
        compose.onNodeWithText("Scaffold APK files").performClick()
        waitLog("Added Android Gradle APK scaffold")
        assertTrue(File(dir, "app/build.gradle.kts").isFile && File(dir, "settings.gradle.kts").isFile)
        waitFor(hasText("R&D \$x • Kotlin / Android", substring = true))
        // The name stays text in the manifest's XML.
        val manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(dir, "app/src/main/AndroidManifest.xml"))
        assertEquals("R&D \$x", (manifest.getElementsByTagName("application").item(0) as Element).getAttribute("android:label"))
    }

    @Test
    fun aBuiltApkIsInstalledAndShared() {
        project("Apk", "build/outputs/apk/debug/app-debug.apk" to "apk")
        openOutput("Apk")
        compose.onNodeWithText("Install APK").performClick()
        val install = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        compose.onNodeWithText("Share APK").performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity.application).nextStartedActivity.action)
    }

    @Test
    fun aiDebuggerRepliesAndItsFixesApplyAndRerun() {
        val dir = project("Fix", "main.py" to "print('bug')\n")
        openOutput("Fix")
        run("python3 main.py")
        waitLog("[OUT] bug")
        compose.onNodeWithTag("output_ai_button").performClick()
        // The sheet, its input row last, ends above the bottom bar, where the row can be tapped.
        val bar = compose.onNodeWithTag("bottom_navigation_bar").fetchSemanticsNode().boundsInRoot
        assertTrue(compose.onNodeWithTag("output_ai_sheet").fetchSemanticsNode().boundsInRoot.bottom <= bar.top)
        // The AI stand-in answers with the user's message, so the instruction carries the fixes the reply offers.
        compose.onNodeWithTag("output_ai_input").performTextInput(
            "Fix it\n### File: main.py\n```python\nprint('fixed')\n```\n### File: util.py\n```python\nX = 1\n```\n"
        )
        compose.onNode(hasText("Send") and hasTestTag("output_send_button").not()).performClick()
        waitFor(hasText("Apply fix to main.py"))
        compose.onNodeWithText("Apply fix to main.py").performScrollTo().performClick()
        compose.waitUntil(10_000) { File(dir, "main.py").readText() == "print('fixed')" }
        compose.onNodeWithText("Apply all & rerun").performClick()
        compose.waitUntil(10_000) { File(dir, "util.py").isFile }
        assertEquals("X = 1", File(dir, "util.py").readText())
        waitLog("[OUT] fixed")
    }

    @Test
    fun aCloudBuildPushesTheWorkflowDispatchesItAndShowsTheFailedJobLog() {
        val server = standIns.server!!
        server.addUser("ghp_out", "octo")
        server.addRepo("octo/apk", mapOf("README.md" to "hi"))
        val dir = project("Apk", "README.md" to "hi")
        openOutput("Apk")
        compose.onNodeWithText("Scaffold APK files").performClick()
        waitLog("Added Android Gradle APK scaffold")
        // What the Cloud build dialog's "Link & build" calls: on a sized screen a dialog's text field never lets
        // Compose go idle under Robolectric (its issue #8460).
        val vm = ViewModelProvider(compose.activity)[OpenCodexViewModel::class.java]
        compose.runOnUiThread { vm.linkRepoAndBuildKotlinApk("octo/apk", "ghp_out", "main") }
        // The app polls every 5 s on the main looper: let its clock pass.
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            vm.outputLogs.value.any { "GitHub Cloud APK build failed" in it.message }
        }
        waitLog("No runner ran this job")
        assertTrue(File(dir, ".github/workflows/opencodex-android-apk.yml").isFile)
    }
}
