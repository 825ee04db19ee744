/*
 * Round-trips an OpenAI API key through a workspace backup: the key is saved, a backup is
 * exported, the key list is cleared and the backup is restored. The restore summary's count and
 * the key list read back through openAiApiKeysFlow show that keys travel in the backup and are
 * written back on restore.
 */
package dev.sydenix.opencodex.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.data.local.db.OpenCodexDatabase
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceBackupManagerTest {
    @Test
    fun theProvidersApiKeysComeBackWithTheBackup() = runBlocking {
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The file repository given to the backup manager sits on this in-memory database, which
        // is closed at the end.
        val db = Room.inMemoryDatabaseBuilder(context, OpenCodexDatabase::class.java).build()
        val prefs = PreferencesManager(context)
        val manager = WorkspaceBackupManager(
            context, LocalProjectManager(context), ProjectFileRepository(db.projectFileDao()), prefs, SnippetManager(context)
        )
        prefs.setProviderApiKeys(AiProvider.OPENAI, listOf("sk-1"))
        val backup = manager.exportBackup().getOrThrow()
        // Clearing the keys after the export leaves the restore as the only way for sk-1 to come
        // back.
        prefs.setProviderApiKeys(AiProvider.OPENAI, emptyList())

        // use closes the stream once restoreBackup returns.
        val summary = backup.inputStream().use { manager.restoreBackup(it) }.getOrThrow()

        // One key was in the backup, so one is counted as restored.
        assertEquals(1, summary.apiKeysRestored)
        assertEquals(listOf("sk-1"), prefs.openAiApiKeysFlow.first())
        db.close()
    }
}
