package dev.sydenix.opencodex.data.local

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.data.local.db.OpenCodexDatabase
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceBackupManagerTest {
    @Test
    fun exportThenRestoreIntoACleanApp() = runBlocking {
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val db = Room.inMemoryDatabaseBuilder(context, OpenCodexDatabase::class.java).build()
        val prefs = PreferencesManager(context)
        val projects = LocalProjectManager(context)
        val snippets = SnippetManager(context)
        val manager = WorkspaceBackupManager(context, projects, ProjectFileRepository(db.projectFileDao()), prefs, snippets)
        val project = projects.createProject("Demo", "default")
        projects.writeFile(File(project.rootDir, "src/Main.kt").path, "fun main() {}")
        prefs.setProviderApiKeys(AiProvider.OPENAI, listOf("sk-1"))

        val backup = manager.exportBackup().getOrThrow()
        val shared = manager.createShareIntent(backup).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("example.opencodex.fileprovider", shared.authority)

        // A clean app: no projects, snippets or keys.
        projects.projectsDir.deleteRecursively()
        File(context.filesDir, "code_snippets.json").delete()
        prefs.setProviderApiKeys(AiProvider.OPENAI, emptyList())

        val summary = backup.inputStream().use { manager.restoreBackup(it) }.getOrThrow()

        assertEquals(1, summary.projectsRestored)
        assertEquals(1, summary.apiKeysRestored)
        assertTrue(summary.snippetsRestored > 0)
        assertEquals("fun main() {}", projects.readFile(File(project.rootDir, "src/Main.kt").path))
        assertEquals(listOf("sk-1"), prefs.openAiApiKeysFlow.first())
        assertEquals(1, projects.listProjects().size)
        db.close()
    }
}
