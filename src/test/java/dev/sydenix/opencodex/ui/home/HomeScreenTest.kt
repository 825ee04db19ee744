/*
 * Drives MainActivity's Home screen through project creation and reopening, GitHub cloning,
 * project deletion, folder and file import, and the free-AI pass. The rule chain starts standIns,
 * then Fresh, then the activity, so the server is running before the first frame. Waits, back
 * presses and document picks go through compose helpers such as waitFor, back and pick. Results
 * are checked directly in the activity's filesDir, under projects/ and project_meta/.
 */
package dev.sydenix.opencodex.ui.home

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.google.android.gms.ads.rewarded.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.ui.StandIns
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(Fresh(standIns)).around(compose)

    @Test
    fun aProjectCreatedOnHomeOpensTheEditorStaysListedAndQuickStartOpensIt() {
        compose.onNodeWithTag("home_new_project").performClick()
        // Create stays disabled while the name is empty.
        compose.onNodeWithTag("new_project_create").assertIsNotEnabled()
        compose.onNodeWithTag("new_project_name").performTextInput("Demo")
        compose.onNodeWithTag("new_project_create").performClick()
        compose.waitFor(hasTestTag("editor_screen"))

        compose.onNodeWithTag("explorer_new_file_button").performClick()
        compose.onNodeWithTag("explorer_name_input").performTextInput("main.py")
        compose.onNodeWithTag("explorer_name_confirm").performClick()
        compose.waitFor(hasTestTag("explorer_item_main.py"))
        compose.onNodeWithTag("explorer_item_main.py").performClick()
        // The new file opens in a tab with a close icon.
        compose.waitFor(hasText("main.py") and hasAnyChild(hasContentDescription("Close tab")))

        compose.back()
        compose.waitFor(hasTestTag("project_Demo"))
        // The project must still be listed after the activity is recreated, so the list does not
        // live only in the destroyed activity.
        compose.activityRule.scenario.recreate()
        compose.waitFor(hasTestTag("project_Demo"))
        // Quick start is expected to reopen Demo with its file in the explorer.
        compose.onNodeWithText("Quick start").performClick()
        compose.waitFor(hasTestTag("explorer_item_main.py"))
    }

    @Test
    fun aClonedRepositoryIsAProjectWithItsFiles() {
        val server = standIns.server!!
        server.addRepo("octo/hello", mapOf("README.md" to "# hello", "src/app.py" to "print('hi')"))
        // Three path segments are not accepted as owner/repo. The toast reports it, and no project
        // appears.
        clone("octo/hello/extra", "")
        compose.until { ShadowToast.getTextOfLatestToast()?.startsWith("Clone error: Invalid GitHub repository format") == true }
        compose.onNodeWithTag("home_screen").performScrollToNode(hasText("No projects yet."))
        // The stand-in answers only once the progress has been seen.
        synchronized(server) {
            clone("octo/hello", "main")
            compose.waitFor(hasText("Downloading repository archive..."))
        }
        compose.waitFor(hasTestTag("explorer_item_README.md"))
        val files = compose.activity.filesDir
        // The project folder is named after the repository, and the nested path is kept.
        assertEquals("print('hi')", File(files, "projects/hello/src/app.py").readText())
        assert(File(files, "project_meta/hello.json").exists())

    }

    @Test
    fun deletingAClonedProjectRemovesItsFolderAndRepoMetadata() {
        standIns.server!!.addRepo("octo/gone", mapOf("a.py" to "x"))
        // An empty branch skips the branch field.
        clone("octo/gone", "")
        compose.waitFor(hasTestTag("explorer_item_a.py"))
        // The explorer drawer is open: the first back closes it, the second leaves the editor.
        repeat(2) { compose.back(); compose.waitForIdle() }
        compose.waitFor(hasTestTag("home_screen"))
        compose.onNodeWithTag("home_screen").performScrollToNode(hasTestTag("project_gone"))
        val files = compose.activity.filesDir
        // The metadata file exists before deletion, so its absence below shows the delete removed
        // it.
        assert(File(files, "project_meta/gone.json").exists())
        // The delete icon is pressed by its semantics action.
        compose.onNodeWithContentDescription("Delete gone").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitGone(hasTestTag("project_gone"))
        assertFalse(File(files, "projects/gone").exists())
        assertFalse(File(files, "project_meta/gone.json").exists())
    }

    /**
     * The branch field is filled only when a branch is given.
     */
    private fun clone(repo: String, branch: String) {
        compose.onNodeWithText("Clone from GitHub").performClick()
        compose.onNodeWithText("owner/repo or URL").performTextInput(repo)
        if (branch.isNotEmpty()) compose.onNodeWithText("Branch (optional)").performTextInput(branch)
        compose.onNodeWithText("Clone").performClick()
    }

    @Test
    fun aPickedFolderBecomesAProject() {
        val app = compose.activity
        // The picked tree's root "Sample" names the project folder under projects/.
        PickedDocuments.serve(app, mapOf("Sample/notes.txt" to "picked notes", "Sample/src/main.py" to "print(1)"))
        compose.onNodeWithText("Open folder").performClick()
        compose.pick(Intent().setData(DocumentsContract.buildTreeDocumentUri(PickedDocuments.AUTHORITY, "Sample")))
        compose.waitFor(hasTestTag("explorer_item_notes.txt"))
        // The editor is expected to open notes.txt on its own.
        compose.waitFor(hasTestTag("code_editor_textfield") and hasText("picked notes"))
        assertEquals("print(1)", File(app.filesDir, "projects/Sample/src/main.py").readText())
    }

    @Test
    fun pickedFilesBecomeTheOpenedFilesProject() {
        val app = compose.activity
        PickedDocuments.serve(app, mapOf("one.txt" to "first file", "two.md" to "second file"))
        compose.onNodeWithText("Import files").performClick()
        val docs = listOf("one.txt", "two.md").map { DocumentsContract.buildDocumentUri(PickedDocuments.AUTHORITY, it) }
        // Two URIs in the ClipData stand for a multiple selection.
        compose.pick(Intent().apply { clipData = ClipData.newRawUri(null, docs[0]).apply { addItem(ClipData.Item(docs[1])) } })
        compose.waitFor(hasTestTag("explorer_item_two.md"))
        // Both open in tabs, the last one shown.
        compose.waitFor(hasTestTag("code_editor_textfield") and hasText("second file"))
        compose.onNode(hasText("one.txt") and hasAnyChild(hasContentDescription("Close tab"))).assertExists()
        // Files imported this way land in the Opened-Files project.
        assertEquals("first file", File(app.filesDir, "projects/Opened-Files/one.txt").readText())
    }

    @Test
    fun theFreeAiPassComesOnlyFromTheAdsReward() {
        val prefs = PreferencesManager(compose.activity)
        compose.onNodeWithTag("home_free_ai_button").performClick()
        // Without a filler, the ad fails with no fill and no pass is granted.
        compose.waitFor(hasText("Ad unavailable: No fill."))
        compose.onNodeWithText("Watch one short video for 24h of free AI.").assertExists()
        // An expiry of 0 means no pass has been granted.
        assertEquals(0L, runBlocking { prefs.freeAiUnlockExpiryMsFlow.first() })

        // Each ad loaded from now on pays its reward at once when shown.
        RewardedAd.filler = {
            object : RewardedAd() {
                override fun show(activity: Activity, listener: OnUserEarnedRewardListener) = listener.onUserEarnedReward(RewardItem(1, "pass"))
            }
        }
        // The filler is reset in finally, so later tests load ads without it.
        try {
            compose.onNodeWithTag("home_free_ai_button").performClick()
            // The first click loads the ad, and the second shows it.
            compose.waitFor(hasText("Video ad ready to watch!"))
            compose.onNodeWithTag("home_free_ai_button").performClick()
            compose.waitFor(hasText("Free AI active until", substring = true))
        } finally {
            RewardedAd.filler = null
        }
        // 23 hours is 82,800,000 ms; the expiry must lie further ahead than that, as a 24-hour
        // pass does.
        assert(runBlocking { prefs.freeAiUnlockExpiryMsFlow.first() } > System.currentTimeMillis() + 23 * 3_600_000L)
    }
}
