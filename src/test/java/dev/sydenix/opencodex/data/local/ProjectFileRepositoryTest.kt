/*
 * Builds an in-memory Room database for each test and writes real files under the app's files
 * folder. It syncs them into Room with syncDiskToRoom and reads the rows back through
 * observeAllFiles. The first test checks which folders are left out of the index and what is
 * recorded for each file. The second deletes one folder's row and checks that only that folder and
 * its contents go.
 */
package dev.sydenix.opencodex.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.sydenix.opencodex.data.local.db.OpenCodexDatabase
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectFileRepositoryTest {
    @Test
    fun syncIndexesTheProjectWithoutGitAndBuildOutput() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // An in-memory database is separate from the app's shared one, and its rows vanish when it
        // is closed.
        val db = Room.inMemoryDatabaseBuilder(context, OpenCodexDatabase::class.java).build()
        val root = File(context.filesDir, "projects/p").apply { mkdirs() }
        // Each file holds two lines; the .git, build and .gradle entries give the sync something
        // to skip.
        listOf("build.gradle", "src/Main.kt", ".git/HEAD", "build/out.txt", ".gradle/cache.bin").forEach {
            File(root, it).apply { parentFile!!.mkdirs() }.writeText("line1\nline2")
        }
        val repository = ProjectFileRepository(db.projectFileDao())

        repository.syncDiskToRoom("p", root)

        val rows = repository.observeAllFiles("p").first()
        // Folders are rows too: src appears next to its file, while the skipped folders and
        // everything in them are absent.
        assertEquals(setOf("src", "build.gradle", "Main.kt"), rows.map { it.name }.toSet())
        // The first row emitted is the src folder.
        assertEquals("src", rows.first().name)
        // The text line1, newline, line2 counts as two lines.
        assertEquals(2, rows.first { it.name == "Main.kt" }.lineCount)
        db.close()
    }

    @Test
    fun deletingAFolderKeepsSiblingsWhoseNamesOnlyLookAlike() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val db = Room.inMemoryDatabaseBuilder(context, OpenCodexDatabase::class.java).build()
        val root = File(context.filesDir, "projects/q").apply { mkdirs() }
        // In SQL LIKE, an underscore matches any one character, and SQLite compares ASCII letters
        // case-insensitively, so both siblings would match a my_dir pattern.
        listOf("my_dir/a.txt", "myXdir/b.txt", "MY_DIR/c.txt").forEach {
            File(root, it).apply { parentFile!!.mkdirs() }.writeText("x")
        }
        val repository = ProjectFileRepository(db.projectFileDao())
        repository.syncDiskToRoom("q", root)

        // Finds the my_dir folder row by name, deletes it, and fails the test if the result is a
        // failure.
        repository.deleteFile(repository.observeAllFiles("q").first().first { it.name == "my_dir" }).getOrThrow()

        // my_dir and its a.txt are gone; both look-alike folders keep their files.
        assertEquals(setOf("myXdir", "b.txt", "MY_DIR", "c.txt"), repository.observeAllFiles("q").first().map { it.name }.toSet())
        db.close()
    }
}
