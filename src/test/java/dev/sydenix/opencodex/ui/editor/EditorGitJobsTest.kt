package dev.sydenix.opencodex.ui.editor

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorGitJobsTest : EditorJobsBase() {
    /** The sheet's list is short on the small default screen: scroll it to [item], which fails if the list lacks it. */
    private fun sheetLists(item: SemanticsMatcher) =
        compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("git_source_control_sheet"))).performScrollToNode(item)

    @Test
    fun gitInitStatusStageCommitLogAndBranch() {
        openProject(mapOf("a.py" to "A\n", "b.py" to "B\n"))
        click("explorer_tab_GIT_HISTORY")
        click("explorer_git_init_button")
        compose.waitUntil(5_000) { File(root, ".git").isDirectory }
        click("explorer_tab_FILES")
        openFile("a.py")
        statusBarHas("main")
        click("editor_git_button")
        waitFor(hasText("Branch: main"))
        waitFor(hasText("CHANGES (0/3 staged)"))
        sheetLists(hasTestTag("git_change_b.py"))
        sheetLists(hasTestTag("git_change_a.py"))
        click("git_change_a.py")
        waitFor(hasText("CHANGES (1/3 staged)"))
        type("git_commit_message_input", "first commit")
        press("git_commit_button")
        waitFor(hasText("CHANGES (0/2 staged)"))
        sheetLists(hasText("first commit"))
        sheetLists(hasTestTag("git_change_b.py"))
        // The status refreshes while the commit's snackbar shows; the snackbar covers the button until it goes.
        waitFor(hasText("Committed", substring = true), gone = true)
        // An empty message makes a quick commit of every file, with the message left empty.
        click("git_commit_button")
        waitFor(hasText("CHANGES (0/0 staged)"))
        assertTrue(File(root, ".git/logs/HEAD").readLines().last().endsWith("\tcommit: "))
    }
}
