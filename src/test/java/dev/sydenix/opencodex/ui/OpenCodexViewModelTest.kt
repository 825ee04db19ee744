package dev.sydenix.opencodex.ui

import android.net.Uri
import android.os.Looper
import dev.sydenix.opencodex.data.local.BackupRestoreSummary
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.stubs.AndroidKeyStoreProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenCodexViewModelTest {
    private lateinit var vm: OpenCodexViewModel

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        vm = OpenCodexViewModel(RuntimeEnvironment.getApplication())
        // init's own jobs (project list, version check) finish first, so they can't overwrite a test's state.
        until { runBlocking { vm.preferencesManager.lastKnownVersionCodeFlow.first() } == 1915139 }
    }

    /** Runs the main looper until [cond] holds; the view model's jobs also wait on IO threads. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun names(items: List<FileItem>): List<String> = items.flatMap { listOf(it.name) + names(it.children) }

    private fun project(name: String): Project {
        vm.createProject(name, "default")
        until { vm.projects.value.any { it.name == name } }
        return vm.projects.value.first { it.name == name }
    }

    @Test
    fun createProjectListsItAndOpensTheEditor() {
        val p = project("Alpha")
        until { (vm.currentScreen.value as? Screen.Editor)?.project?.id == p.id }
    }

    @Test
    fun deleteProjectRemovesIt() {
        val p = project("Beta")
        vm.deleteProject(p.name)
        until { vm.projects.value.none { it.id == p.id } }
        assertTrue(!p.rootDir.exists())
    }

    @Test
    fun saveFileThenReadItBack() {
        val path = File(project("Gamma").rootDir, "notes.txt").absolutePath
        vm.saveFile(path, "hello")
        until { File(path).exists() }
        assertEquals("hello", runBlocking { vm.readFileContent(path) })
    }

    @Test
    fun createFileAndFolderUpdateTreeAndRoomIndex() {
        val p = project("Delta")
        until { vm.activeProjectId.value == p.id }
        val indexed = { runBlocking { vm.getRoomFilesForProject(p.id).first() }.map { it.name } }
        // One at a time: each operation re-syncs the whole project into Room.
        vm.createFile("", "Main.kt", p.rootPath)
        until { "Main.kt" in indexed() }
        vm.createFolder(p.rootPath, "src", p.rootPath)
        until { names(vm.activeProjectFiles.value).containsAll(listOf("Main.kt", "src")) }
        until { indexed().containsAll(listOf("Main.kt", "src")) }
    }

    @Test
    fun terminalCommandLogsOutputAndHistory() {
        vm.selectOutputProject(project("Eps"))
        until { vm.outputProfile.value != null }
        vm.runTerminalCommand("echo hi")
        until { !vm.isOutputRunning.value && vm.outputLogs.value.any { it.message.trim() == "hi" } }
        assertEquals(listOf("echo hi"), vm.outputCommandHistory.value)
    }

    @Test
    fun failedPythonImportRaisesTheRecommendation() {
        vm.selectOutputProject(project("Zeta"))
        until { vm.outputProfile.value != null }
        vm.runTerminalCommand("python3 -c \"import opencodex_missing_pkg\"")
        until { vm.showRecommendationPopup.value }
        assertEquals("python3 -c \"import opencodex_missing_pkg\"", vm.activeRecommendation.value!!.failedCommand)
    }

    @Test
    fun backupToUriThenRestore() {
        val p = project("Eta")
        val file = File(p.rootDir, "keep.txt").apply { writeText("kept") }
        val zip = File(RuntimeEnvironment.getApplication().cacheDir, "backup.zip")
        val uri = Uri.parse("content://saf.test/backup.zip")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(uri, zip.outputStream())
        var exported: Result<Unit>? = null
        vm.exportWorkspaceBackupToUri(uri) { exported = it }
        until { exported != null }
        assertTrue(exported.toString(), exported!!.isSuccess)
        p.rootDir.deleteRecursively()
        var restored: Result<BackupRestoreSummary>? = null
        vm.restoreWorkspaceBackup(zip.inputStream()) { restored = it }
        until { restored != null }
        assertTrue(restored.toString(), restored!!.isSuccess)
        assertEquals("kept", file.readText())
    }

    @Test
    fun addAndDeleteSnippet() {
        vm.addSnippet("hi", "println(\"hi\")", "greets", "kotlin")
        until { vm.snippets.value.any { it.prefix == "hi" && it.body == "println(\"hi\")" } }
        vm.deleteSnippet(vm.snippets.value.first { it.prefix == "hi" }.id)
        until { vm.snippets.value.none { it.prefix == "hi" } }
    }
}
