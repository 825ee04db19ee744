package dev.sydenix.opencodex.ui.editor

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import dev.sydenix.opencodex.ui.OpenCodexViewModel
import dev.sydenix.opencodex.ui.Screen
import dev.sydenix.opencodex.ui.StandIns
import java.io.File
import java.util.Base64
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity: a project "Demo" created on Home with [files], opened in the editor. */
abstract class EditorJobsBase {
    val standIns = StandIns()
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    val vm get() = ViewModelProvider(compose.activity)[OpenCodexViewModel::class.java]
    lateinit var root: File

    fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) != gone
    }
    fun tag(t: String) = compose.onNodeWithTag(t, useUnmergedTree = true)
    fun click(t: String) { waitFor(hasTestTag(t)); tag(t).performClick() }
    /** A click by its semantics action: after text input a touch on another control may not arrive under Robolectric. */
    fun press(t: String) { waitFor(hasTestTag(t)); tag(t).performSemanticsAction(SemanticsActions.OnClick) }
    fun type(t: String, text: String) { waitFor(hasTestTag(t)); compose.onNodeWithTag(t).performTextInput(text) }
    fun editorText() = compose.onNodeWithTag("code_editor_textfield").fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    fun statusBarHas(text: String) = waitFor(hasText(text, substring = true))

    fun openProject(files: Map<String, String>) {
        click("home_new_project")
        // Each test its own project: the app's singletons may keep an earlier test's files dir.
        type("new_project_name", "Demo" + System.nanoTime() % 1_000_000)
        click("new_project_create")
        waitFor(hasTestTag("editor_screen"))
        root = (vm.currentScreen.value as Screen.Editor).project.rootDir
        files.forEach { (path, text) -> File(root, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        // The project's first tree load may end after a refresh, so refresh until the files show.
        compose.waitUntil(10_000) {
            tag("explorer_refresh_button").performClick()
            files.keys.all { compose.onAllNodes(hasTestTag("explorer_item_" + it.substringBefore('/')), true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    fun openFile(name: String) {
        click("explorer_item_$name")
        waitFor(hasTestTag("code_editor_textfield"))
    }

    fun showExplorer() { click("editor_drawer_toggle"); compose.waitForIdle() }

    /** The text of [path] on [branch] of the GitHub stand-in's [ownerRepo], or null. */
    fun githubFile(ownerRepo: String, branch: String, path: String): String? {
        val req = Request.Builder().url("${standIns.server!!.httpUrl}/repos/$ownerRepo/contents/$path?ref=$branch").header("Host", "api.github.com").build()
        return OkHttpClient().newCall(req).execute().use { r ->
            if (!r.isSuccessful) null else String(Base64.getMimeDecoder().decode(JSONObject(r.body!!.string()).getString("content")))
        }
    }

    fun palette(id: String) {
        click("editor_command_palette_button")
        waitFor(hasTestTag("command_palette_item_format_doc"))
        // The list is lazy: entries below the dialog's fold are composed only once scrolled to.
        compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("command_palette_dialog")))
            .performScrollToNode(hasTestTag("command_palette_item_$id"))
        click("command_palette_item_$id")
    }
}
