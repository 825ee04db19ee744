package dev.sydenix.opencodex.ui.editor

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.ui.theme.OpenCodexTheme
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.data.local.LocalProjectManager
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import java.io.File
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun typingMarksTheTabDirtyAndSaveWritesTheFile() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val projects = LocalProjectManager(context)
        val project = runBlocking { projects.createProject("Demo", "blank") }
        val file = File(project.rootDir, "main.py").apply { writeText("print(1)\n") }
        val tree = runBlocking { projects.getProjectFileTree(project.rootPath, emptySet()) }

        rule.setContent {
            OpenCodexTheme {
                EditorScreen(
                    project = project, projectFiles = tree, snippetManager = SnippetManager(context),
                    editorFontSizeSp = 14f, wordWrap = false, autoIndent = true,
                    onSendAiMessage = { _, _, _, _, _, _ -> }, onClearAiChat = {}, onCancelAiGeneration = {},
                    isAiGenerating = false, aiMessages = emptyList(), aiSwitcherState = AiSwitcherState(),
                    activeAiModelName = "", isFreeAiProvider = false, freeAiUnlockExpiryMs = 0L,
                    onGrantFreeAiUnlock = {}, onSwitchToFreeAi = {}, onApplyCodeToFile = { _, _, _, _ -> },
                    onResolveAiFilesForPush = null,
                    onLoadFileContent = { projects.readFile(it) },
                    onSaveFile = { path, content -> runBlocking { projects.writeFile(path, content) } },
                    onUpdateFontSize = {}, onRefreshFiles = {}, onCreateFile = { _, _ -> }, onCreateFolder = { _, _ -> },
                    onRenameItem = { _, _ -> }, onDeleteItem = {}, roomFilesFlow = emptyFlow(),
                    onCreateFileInRoom = { _, _, _ -> }, onCreateDirectoryInRoom = { _, _, _ -> }, onDeleteFileInRoom = {},
                    onSyncRoomDisk = {}, onImportSafFiles = null, onPushFileToGitHub = { _, _, _, _, _, _ -> },
                    onPushMultipleFilesToGitHub = null,
                    onCollectFilesForPush = { _, _ -> ProjectGitHubFilesResult(emptyList(), emptyList(), false) },
                    linkedRepo = "", onOpenOutput = {}, onOpenSettings = {}, onNavigateHome = {}
                )
            }
        }

        rule.onNodeWithTag("explorer_item_main.py").performClick()
        rule.onNodeWithTag("code_editor_textfield").performTextInput("x = 2\n")
        rule.onNodeWithText("main.py ●").assertExists()

        rule.onNodeWithTag("save_button").performClick()
        rule.waitForIdle()
        assertEquals("x = 2\nprint(1)\n", file.readText())
        rule.onNodeWithText("main.py ●").assertDoesNotExist()
    }
}
