/*
 * Drives the code editor of MainActivity under Robolectric through EditorJobsBase. It covers
 * explorer folders and tabs, typing with undo, redo and save, and create, rename and delete
 * checked against both disk and the Room file list. It also covers find and replace, palette
 * commands, font size and wrapping, snippets from Settings and pushing to a new GitHub branch.
 * Every test builds its own project, writes its files into the project root and polls the screen,
 * the view model or the disk until the expected state shows.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class EditorScreenTest : EditorJobsBase() {
    /**
     * A tab is told apart from the explorer row of the same name by its child with the "Close tab"
     * description.
     */
    private fun tab(name: String) = hasText(name) and hasAnyChild(hasContentDescription("Close tab"))

    @Test
    fun explorerExpandsFoldersAndFilesOpenInTabsThatSwitchAndClose() {
        openProject(mapOf("src/App.kt" to "fun main() {}\n", "main.py" to "print(1)\n"))
        click("explorer_item_src")
        waitFor(hasTestTag("explorer_item_App.kt"))
        click("explorer_item_src")
        waitFor(hasTestTag("explorer_item_App.kt"), gone = true)
        click("explorer_item_src")
        openFile("App.kt")
        // The explorer drawer is opened again before the second file is picked.
        showExplorer()
        openFile("main.py")
        waitFor(tab("App.kt"))
        // The editor shows the newest file, main.py, while App.kt stays open as a tab.
        compose.waitUntil(5_000) { editorText() == "print(1)\n" }
        // The tab's centre lies on its close icon (text has no width under Robolectric): click its left edge.
        compose.onNode(tab("App.kt")).performTouchInput { click(centerLeft + Offset(1f, 0f)) }
        // Switching back to the App.kt tab loads its text into the editor.
        compose.waitUntil(5_000) { editorText() == "fun main() {}\n" }
        // Only the close icon whose parent holds "App.kt" is clicked, so the main.py tab stays.
        compose.onNode(hasContentDescription("Close tab") and hasParent(hasText("App.kt"))).performClick()
        waitFor(tab("App.kt"), gone = true)
        // With App.kt closed, the editor falls back to the remaining tab, main.py.
        compose.waitUntil(5_000) { editorText() == "print(1)\n" }
    }

    @Test
    fun typingMarksDirtyUndoRedoSaveAndSyntaxColours() {
        openProject(mapOf("main.py" to "print(1)\n"))
        openFile("main.py")
        type("code_editor_textfield", "x = 2\n")
        // A dot after the tab title marks unsaved changes.
        waitFor(hasText("main.py ●"))
        // One undo is expected to remove the whole typed insert in one step.
        click("undo_button")
        assertEquals("print(1)\n", editorText())
        click("redo_button")
        assertEquals("x = 2\nprint(1)\n", editorText())
        click("save_button")
        waitFor(hasText("main.py ●"), gone = true)
        compose.waitUntil(5_000) { File(root, "main.py").readText() == "x = 2\nprint(1)\n" }
        val shown = compose.onNodeWithTag("code_editor_textfield").fetchSemanticsNode().config[SemanticsProperties.EditableText]
        // Span styles on the shown text are what the syntax colouring leaves behind.
        assertTrue(shown.spanStyles.isNotEmpty())
    }

    /**
     * Every file and folder under the root, as relative paths, must equal the Room rows'
     * relativePath set for the active project. The check is repeated for up to ten seconds, since
     * both sides are written asynchronously. Sets are compared, so order does not matter.
     */
    private fun roomAgreesWithDisk() = compose.waitUntil(10_000) {
        val disk = root.walkTopDown().filter { it != root }.map { it.relativeTo(root).path }.toSet()
        runBlocking { vm.getRoomFilesForProject(vm.activeProjectId.value).first() }.map { it.relativePath }.toSet() == disk
    }

    private fun nameDialog(button: String, name: String) {
        click(button)
        type("explorer_name_input", name)
        click("explorer_name_confirm")
    }

    @Test
    fun newFileFolderRenameDeleteKeepDiskAndRoomInStep() {
        openProject(mapOf("a.py" to "A\n"))
        nameDialog("explorer_new_file_button", "b.py")
        compose.waitUntil(5_000) { File(root, "b.py").isFile }
        roomAgreesWithDisk()
        nameDialog("explorer_new_folder_button", "lib")
        compose.waitUntil(5_000) { File(root, "lib").isDirectory }
        roomAgreesWithDisk()
        click("explorer_menu_b.py")
        compose.onNodeWithText("Rename").performClick()
        // The rename field starts with the old name and the cursor at its start. Typing "c" turns
        // "b.py" into "cb.py".
        compose.onNodeWithTag("explorer_name_input").performTextInput("c")
        click("explorer_name_confirm")
        compose.waitUntil(5_000) { File(root, "cb.py").isFile && !File(root, "b.py").exists() }
        roomAgreesWithDisk()
        click("explorer_menu_cb.py")
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { !File(root, "cb.py").exists() }
        roomAgreesWithDisk()
        // The empty-workspace actions, with the drawer closed.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("empty_workspace_new_folder_button")
        // The dialog's only text field is found by its set-text action, since it carries no tag.
        compose.onNode(hasSetTextAction()).performTextInput("docs")
        compose.onNodeWithText("Create Folder").performClick()
        compose.waitUntil(5_000) { File(root, "docs").isDirectory }
        roomAgreesWithDisk()
        click("empty_workspace_new_file_button")
        compose.onNode(hasSetTextAction()).performTextInput("new.py")
        compose.onNodeWithText("Create").performClick()
        // A file made from the empty workspace opens at once in a tab.
        waitFor(tab("new.py"))
        assertTrue(File(root, "new.py").isFile)
        roomAgreesWithDisk()
    }

    @Test
    fun aFileNamedEmptyOrExistingIsNotCreatedOrOverwritten() {
        openProject(mapOf("a.py" to "A\n"))
        click("explorer_new_file_button")
        waitFor(hasTestTag("explorer_name_input"))
        // A name of only spaces must leave the confirm button disabled.
        compose.onNodeWithTag("explorer_name_input").performTextInput("  ")
        compose.onNodeWithTag("explorer_name_confirm").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()
        // Confirming an existing name must change neither the file nor the folder's contents.
        nameDialog("explorer_new_file_button", "a.py")
        compose.waitForIdle()
        assertEquals("A\n", File(root, "a.py").readText())
        // The root still holds only a.py, with no second file of that name.
        assertEquals(listOf("a.py"), root.list()!!.toList())
    }

    @Test
    fun findCountsNextPreviousReplaceAndReplaceAll() {
        // "ab ab ab\n" holds three matches of "ab".
        openProject(mapOf("f.txt" to "ab ab ab\n"))
        openFile("f.txt")
        click("find_replace_toggle")
        type("find_input", "ab")
        waitFor(hasTestTag("find_match_count") and hasText("1/3"))
        // The first "next" selects match 1 (the count shows 1 before any is selected).
        click("find_next_button")
        // The second "next" moves the selection from match 1 to match 2.
        click("find_next_button")
        waitFor(hasTestTag("find_match_count") and hasText("2/3"))
        click("find_previous_button")
        waitFor(hasTestTag("find_match_count") and hasText("1/3"))
        type("replace_input", "X")
        // Replace changes only the selected match, the first, giving "X ab ab\n".
        click("replace_button")
        compose.waitUntil(5_000) { editorText() == "X ab ab\n" }
        // Replace all changes the two matches left, giving "X X X\n".
        click("replace_all_button")
        compose.waitUntil(5_000) { editorText() == "X X X\n" }
    }

    @Test
    fun paletteGoesToLineFormatsTogglesWrapAndLanguageShowsInStatusBar() {
        // A.kt's body line has no indent, and b.py's has eight spaces, so formatting has work to
        // do in both.
        openProject(mapOf("A.kt" to "fun a() {\nval x = 1\n}\n", "b.py" to "if x:\n        y = 1\n"))
        openFile("A.kt")
        palette("goto_line")
        type("goto_line_input", "3")
        compose.onNodeWithText("Go").performClick()
        statusBarHas("Ln 3, Col 1")
        palette("format_doc")
        // Formatting indents the line inside the braces by four spaces.
        compose.waitUntil(5_000) { editorText() == "fun a() {\n    val x = 1\n}\n" }
        palette("toggle_wrap")
        waitFor(hasText("Word wrap: ON"))
        // The language is set by hand, and the status bar then names it.
        palette("change_lang")
        click("language_entry_python")
        statusBarHas("Python")
        showExplorer()
        openFile("b.py")
        palette("format_doc")
        // The Python body's eight-space indent is expected to come back as four.
        compose.waitUntil(5_000) { editorText() == "if x:\n    y = 1\n" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fontSizeAndWordWrapChangeTheEditor() {
        openProject(mapOf("long.txt" to "word ".repeat(200) + "\nend"))
        openFile("long.txt")
        fun editor() = compose.onNodeWithTag("code_editor_textfield").fetchSemanticsNode()
        // The GetTextLayoutResult action fills the list with the field's layout, and its input
        // style carries the font size.
        fun fontSize() = mutableListOf<TextLayoutResult>().also { editor().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0].layoutInput.style.fontSize
        // The editor starts at 14sp.
        assertEquals(14.sp, fontSize())
        // The first "+" node is taken as the font-size increase and scrolled into view before the
        // click.
        compose.onAllNodes(hasText("+"))[0].performScrollTo().performClick()
        waitFor(hasText("15sp"))
        assertEquals(15.sp, fontSize())
        fun width() = editor().size.width
        val container = compose.onNodeWithTag("code_editor_container").fetchSemanticsNode().size.width
        // Unwrapped, the long line makes the text field wider than its container.
        assertTrue(width() > container)
        click("word_wrap_toggle")
        compose.waitUntil(5_000) { width() < container }
        // Line 2's gutter number stands level with line 2, below every row of the wrapped line 1.
        fun layout() = mutableListOf<TextLayoutResult>().also { editor().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]
        compose.waitUntil(5_000) {
            val line2Top = editor().positionInRoot.y + layout().let { it.getLineTop(it.getLineForOffset(1001)) }
            abs(compose.onNodeWithText("2").fetchSemanticsNode().positionInRoot.y - line2Top) < 2f
        }
    }

    /** From the list's end, so [m] comes in at the top: the list runs on under the bottom bar, which would take a click. */
    private fun settingsScrollTo(m: SemanticsMatcher) =
        tag("settings_screen").performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1e5f) }.performScrollToNode(m)

    /**
     * The snippet list changes on an IO thread. Under the test clock, a frame that runs meanwhile can leave the screen
     * without the change, so frames wait until the view model has (or has dropped) snippet "hey".
     */
    private fun clickWhileFramesWait(m: SemanticsMatcher, saved: Boolean) {
        // Frames are held off until the view model's snippet list has taken the change.
        compose.mainClock.autoAdvance = false
        compose.onNode(m).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { vm.snippets.value.any { it.prefix == "hey" } == saved }
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun aSnippetAddedInSettingsExpandsInTheEditorTheAccessoryKeyInsertsAndTheSnippetIsDeleted() {
        click("nav_settings_tab")
        waitFor(hasTestTag("settings_screen"))
        settingsScrollTo(hasText("Add snippet"))
        // The fields are found by their label text together with a set-text action.
        compose.onNode(hasText("Prefix") and hasSetTextAction()).performTextInput("hey")
        compose.onNode(hasText("Body") and hasSetTextAction()).performTextInput("print('hey')")
        clickWhileFramesWait(hasText("Add snippet"), saved = true)
        // The delete button for "hey" shows only once the snippet is listed.
        waitFor(hasContentDescription("Delete snippet hey"))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        openProject(mapOf("s.py" to ""))
        openFile("s.py")
        // Typing the prefix in the editor brings up its expand chip.
        type("code_editor_textfield", "hey")
        click("snippet_expand_chip_hey")
        // Expanding replaces "hey" with the snippet body.
        compose.waitUntil(5_000) { editorText() == "print('hey')" }
        click("accessory_key_(")
        // The "(" key is expected to insert a pair, so "()" follows the body.
        compose.waitUntil(5_000) { editorText() == "print('hey')()" }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("nav_settings_tab")
        settingsScrollTo(hasContentDescription("Delete snippet hey"))
        // The wait here is for the snippet to leave the view model.
        clickWhileFramesWait(hasContentDescription("Delete snippet hey"), saved = false)
        waitFor(hasContentDescription("Delete snippet hey"), gone = true)
    }

    @Test
    fun pushDialogPushesChangedFilesToANewBranch() {
        val server = standIns.server!!
        // The server is given token "tok" for user "octo", who owns the repository below.
        server.addUser("tok", "octo")
        server.addRepo("octo/demo", mapOf("README.md" to "hi"))
        openProject(mapOf("a.py" to "A\n", "lib/b.py" to "B\n"))
        // A back press first, as in the empty-workspace steps above, with the drawer closed.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("editor_push_github_button")
        waitFor(hasTestTag("push_all_github_repo_input"))
        // The repository field is cleared before the repository name is typed.
        compose.onNodeWithTag("push_all_github_repo_input").performTextClearance()
        compose.onNodeWithTag("push_all_github_repo_input").performTextInput("octo/demo")
        compose.onNodeWithTag("push_all_github_token_input").performTextInput("tok")
        compose.onNodeWithText("Create New Branch").performScrollTo().performClick()
        val branchField = compose.onNode(hasText("Custom Branch Name") and hasSetTextAction())
        // The branch field is cleared before the new name goes in, so the push targets exactly
        // "feature".
        branchField.performScrollTo().performTextClearance()
        branchField.performTextInput("feature")
        click("push_all_github_confirm_button")
        // The pushed files are read back from the server's contents endpoint on the new branch.
        // The nested path lib/b.py must arrive intact.
        compose.waitUntil(15_000) { githubFile("octo/demo", "feature", "lib/b.py") == "B\n" }
        assertEquals("A\n", githubFile("octo/demo", "feature", "a.py"))
    }
}
