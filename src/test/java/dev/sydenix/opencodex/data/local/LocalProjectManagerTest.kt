package dev.sydenix.opencodex.data.local

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalProjectManagerTest {
    @Test
    fun projectLifecycle() = runBlocking {
        val manager = LocalProjectManager(ApplicationProvider.getApplicationContext())
        val project = manager.createProject("Demo", "default")
        assertEquals(listOf("Demo"), manager.listProjects().map { it.id })

        val src = manager.createFolder(project.rootPath, "src")!!
        assertTrue(manager.writeFile(File(src, "Main.kt").path, "fun main() {}"))
        assertEquals("fun main() {}", manager.readFile(File(src, "Main.kt").path))
        manager.createFile(project.rootPath, "README.md")

        val tree = manager.getProjectFileTree(project.rootPath, setOf(src.path))
        assertEquals(listOf("src", "README.md"), tree.map { it.name })
        assertEquals(listOf("Main.kt"), tree[0].children.map { it.name })

        manager.renameFileOrFolder(File(src, "Main.kt").path, "App.kt")
        assertTrue(File(src, "App.kt").exists())
        manager.deleteFileOrFolder(src.path)
        assertFalse(src.exists())

        manager.deleteProject("Demo")
        assertTrue(manager.listProjects().isEmpty())
    }
}
