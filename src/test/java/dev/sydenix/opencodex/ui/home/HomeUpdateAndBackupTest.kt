package dev.sydenix.opencodex.ui.home

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.MainActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeUpdateAndBackupTest {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    // The app was 1.0.1 at its last start, v1.0.3 is out on the landing page, and a project holds a file.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(Fresh(standIns) { context, server ->
        PreferencesManager(context).run { setLastKnownVersion("1.0.1"); setUpdateLandingUrl("${server.httpUrl}/update") }
        server.addRelease("sydenix/opencodex", "v1.0.3")
        File(context.filesDir, "projects/Keep/keep.py").apply { parentFile!!.mkdirs() }.writeText("print('kept')")
    }).around(compose)

    private fun nextStarted(action: String): Intent = shadowOf(compose.activity.application).run {
        compose.until { peekNextStartedActivity()?.action == action }
        nextStartedActivity
    }

    private fun deleteKeep() {
        compose.onNodeWithContentDescription("Delete Keep").performClick()
        compose.waitGone(hasTestTag("project_Keep"))
        assertFalse(File(compose.activity.filesDir, "projects/Keep").exists())
    }

    @Test
    fun thePostUpdateNoticeShowsUntilDismissed() {
        val notice = hasText("OpenCodex updated to v1.0.2 (build 1915139)", substring = true)
        compose.waitFor(notice)
        compose.onNodeWithText("Dismiss").performClick()
        compose.waitGone(notice)
    }

    @Test
    fun downloadBacksUpFirstAndThePreUpdateBackupBringsTheProjectsBack() {
        compose.waitFor(hasTestTag("home_update_banner"))
        compose.onNodeWithText("Download").performClick()
        val view = nextStarted(Intent.ACTION_VIEW)
        assert(File(compose.activity.filesDir, "backups/pre_update_backup.zip").exists())
        assertEquals("https://github.com/sydenix/opencodex/releases/download/v1.0.3/app-release.apk", view.dataString)

        deleteKeep()
        compose.onNodeWithText("Restore pre-update backup").performClick()
        compose.waitFor(hasTestTag("project_Keep"))

        compose.onNodeWithText("Later").performClick()
        compose.waitGone(hasTestTag("home_update_banner"))
        assertEquals("v1.0.3", runBlocking { PreferencesManager(compose.activity).dismissedUpdateTagFlow.first() })
    }

    @Test
    fun aBackupIsSharedAndSavedToAPickedFileThatRestoresADeletedProject() {
        compose.onNodeWithText("Share backup").performClick()
        val chooser = nextStarted(Intent.ACTION_CHOOSER)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("example.opencodex.fileprovider", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        val picked = Uri.fromFile(File(compose.activity.cacheDir, "picked.zip"))
        compose.onNodeWithText("Save backup").performClick()
        compose.pick(Intent().setData(picked))
        compose.until { ShadowToast.getTextOfLatestToast()?.startsWith("Backup saved") == true }
        deleteKeep()
        compose.onNodeWithText("Restore backup").performClick()
        compose.pick(Intent().setData(picked))
        compose.waitFor(hasTestTag("project_Keep"))
        assertEquals("print('kept')", File(compose.activity.filesDir, "projects/Keep/keep.py").readText())
    }
}
