package dev.sydenix.opencodex.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import dev.sydenix.opencodex.ui.components.CodeEditor
import dev.sydenix.opencodex.ui.components.EditorActionBar
import dev.sydenix.opencodex.ui.components.EditorStatusBar
import dev.sydenix.opencodex.ui.components.FindReplaceBar
import dev.sydenix.opencodex.ui.components.KeyboardAccessoryBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the editor scaffold: the open-tab strip, the find/replace bar, the code editor
// or the empty workspace, the status bar, and the AI and git sheets.
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun EditorScreenContent(
    openTabs: SnapshotStateList<OpenTab>,
    activeTab: OpenTab?,
    editorFontSizeSp: Float,
    onSaveFile: suspend (OpenTab) -> Unit,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    activeWordWrap: MutableState<Boolean>,
    onUpdateFontSize: (Float) -> Unit,
    project: Project,
    activeTabIndex: MutableIntState,
    isFindReplaceOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    replaceQuery: MutableState<String>,
    currentMatchIndex: MutableIntState,
    autoIndent: Boolean,
    snackbarHostState: SnackbarHostState,
    isAiSheetOpen: MutableState<Boolean>,
    snippets: State<List<CodeSnippet>>,
    snippetManager: SnippetManager,
    gitStatus: MutableState<GitStatus>,
    showChangeLanguageDialog: MutableState<Boolean>,
    isGitSheetOpen: MutableState<Boolean>,
    gitManager: GitManager,
    stagedPaths: MutableState<List<String>>,
    showGoToLineDialog: MutableState<Boolean>,
    showEmptyNewFileDialog: MutableState<Boolean>,
    showEmptyNewFolderDialog: MutableState<Boolean>,
    onImportSafFiles: ((Project, List<Uri>, String?) -> Unit)?,
    safImportFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    drawerState: DrawerState,
    importTargetDir: MutableState<String?>,
    aiMessages: List<AiMessage>,
    isAiGenerating: Boolean,
    activeAiModelName: String,
    isFreeAiProvider: Boolean,
    freeAiUnlockExpiryMs: Long,
    aiSwitcherState: AiSwitcherState?,
    onGrantFreeAiUnlock: () -> Unit,
    onSwitchToFreeAi: () -> Unit,
    onSendAiMessage: (String, Boolean, Boolean, Boolean, Boolean, String) -> Unit,
    onCancelAiGeneration: () -> Unit,
    onClearAiChat: () -> Unit,
    onApplyCodeToFile: (String, Boolean, Boolean, Boolean) -> Unit,
    onResolveAiFilesForPush: (String, (List<String>?) -> Unit) -> Unit,
    aiPushTargetFiles: MutableState<List<String>?>,
    showAiPushDialog: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // Editor Workspace
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --- Tab Row Strip (only shown when files are open) ---
            if (openTabs.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF0F1218))
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    openTabs.forEachIndexed { index, tab ->
                        val isActive = index == activeTabIndex.intValue
                        val bg = if (isActive) Color(0xFF1B202B) else Color.Transparent
                        Surface(
                            modifier = Modifier
                                .padding(end = 1.dp)
                                .clickable { activeTabIndex.intValue = index },
                            color = bg
                        ) {
                            val textColor = when {
                                isActive -> AccentCyan
                                tab.isDirty -> Color(0xFFFF7B72)
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = tab.fileItem.name +
                                            if (tab.isDirty) " ●" else "",
                                    color = textColor,
                                    fontSize = 11.sp,
                                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1
                                )
                                Spacer(Modifier.width(6.dp))
                                // Close tab button
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Close tab",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(RoundedCornerShape(2.dp))
                                        .clickable {
                                            // The index is captured for this tab when the strip is
                                            // composed. After removal the active index is fixed up
                                            // in the order below, so the selection stays on an
                                            // existing tab.
                                            openTabs.removeAt(index)
                                            // With no tabs left, the index resets to 0. activeTab
                                            // is then expected to be null, so the empty workspace
                                            // shows.
                                            if (openTabs.isEmpty()) {
                                                activeTabIndex.intValue = 0
                                            } else if (activeTabIndex.intValue >= openTabs.size) {
                                                // The active tab was the last one, or the index is
                                                // otherwise past the end, so it is clamped to the
                                                // new last tab. Example: tabs A,B,C with C active
                                                // (2); closing C leaves size 2, so the index becomes
                                                // 1 (B).
                                                activeTabIndex.intValue = openTabs.size - 1
                                            } else if (index < activeTabIndex.intValue) {
                                                // A tab to the left of the active one was removed,
                                                // so the active tab moved down one slot. Example:
                                                // A,B,C,D with C active (2); closing A makes the
                                                // index 1, which is still C.
                                                activeTabIndex.intValue = activeTabIndex.intValue - 1
                                            }
                                        }
                                )
                            }
                        }
                    }
                }
            }

            // --- Find and Replace Bar ---
            if (isFindReplaceOpen.value && activeTab != null) {
                // The find handlers below search this text as it was when the bar was composed,
                // not a fresh read of the tab.
                val text = activeTab.textFieldValue.text
                val searchStr = findQuery.value
                // The count is recomputed only when the query or the document text changes, not on
                // every recomposition.
                val totalMatches = remember(searchStr, text) {
                    // An empty query counts as zero matches. This keeps an empty pattern from
                    // matching at every position.
                    if (searchStr.isEmpty()) 0
                    else {
                        // The query is escaped so it is matched literally and case-insensitively.
                        // For example, "a.b" matches only "a.b" or "A.B", not "axb".
                        val regex = Regex(Regex.escape(searchStr), RegexOption.IGNORE_CASE)
                        regex.findAll(text).count()
                    }
                }

                // currentMatchIndex is 1-based, and 0 means no match. It is clamped into
                // 1..totalMatches for display because a text or query change can leave it out of
                // range.
                FindReplaceBar(
                    findValue = findQuery.value,
                    onFindChange = { findQuery.value = it },
                    replaceValue = replaceQuery.value,
                    onReplaceChange = { replaceQuery.value = it },
                    matchIndex = if (totalMatches > 0) currentMatchIndex.intValue.coerceIn(1, totalMatches) else 0,
                    matchCount = totalMatches,
                    onPrevious = {
                        if (totalMatches > 0) {
                            val searchString = findQuery.value
                            // This is the same escaped, case-insensitive pattern used for
                            // totalMatches, so match positions line up with the displayed count.
                            val regex = Regex(Regex.escape(searchString), RegexOption.IGNORE_CASE)
                            val matches = regex.findAll(text).toList()
                            if (matches.isNotEmpty()) {
                                // Previous wraps from the first match to the last. Example: with 3
                                // matches, 1 goes to 3.
                                currentMatchIndex.intValue = if (currentMatchIndex.intValue <= 1) totalMatches else currentMatchIndex.intValue - 1
                                // The 1-based counter is converted to a 0-based list index.
                                val matchIdx = currentMatchIndex.intValue - 1
                                val range = matches[matchIdx].range
                                // Regex ranges are inclusive, while TextRange takes an exclusive
                                // end. The +1 makes the selection cover the whole match.
                                activeTab.textFieldValue = activeTab.textFieldValue.copy(
                                    selection = androidx.compose.ui.text.TextRange(range.first, range.last + 1)
                                )
                            }
                        }
                    },
                    onNext = {
                        if (totalMatches > 0) {
                            val searchString = findQuery.value
                            val regex = Regex(Regex.escape(searchString), RegexOption.IGNORE_CASE)
                            val matches = regex.findAll(text).toList()
                            if (matches.isNotEmpty()) {
                                // Next wraps from the last match back to the first. Example: with
                                // 3 matches, 3 goes to 1.
                                currentMatchIndex.intValue = if (currentMatchIndex.intValue >= totalMatches) 1 else currentMatchIndex.intValue + 1
                                val matchIdx = currentMatchIndex.intValue - 1
                                val range = matches[matchIdx].range
                                // The end is +1 for the same reason as in Previous: an inclusive
                                // regex range becomes an exclusive TextRange end.
                                activeTab.textFieldValue = activeTab.textFieldValue.copy(
                                    selection = androidx.compose.ui.text.TextRange(range.first, range.last + 1)
                                )
                            }
                        }
                    },
                    onReplace = {
                        val searchString = findQuery.value
                        if (searchString.isNotEmpty()) {
                            val replaceString = replaceQuery.value
                            val regex = Regex(Regex.escape(searchString), RegexOption.IGNORE_CASE)
                            val matches = regex.findAll(text).toList()
                            if (matches.isNotEmpty()) {
                                // Replace the first match instance
                                val firstMatch = matches.first()
                                // This always replaces the first match in the text, whatever
                                // currentMatchIndex points at. Example: "Foo foo" with find "foo"
                                // and replace "bar" gives "bar foo", and the cursor goes to 3,
                                // just after the inserted text.
                                val newTextValue = text.replaceRange(firstMatch.range.first, firstMatch.range.last + 1, replaceString)
                                val startIdx = firstMatch.range.first
                                activeTab.textFieldValue = activeTab.textFieldValue.copy(
                                    text = newTextValue,
                                    selection = androidx.compose.ui.text.TextRange(startIdx + replaceString.length)
                                )
                            }
                        }
                    },
                    onReplaceAll = {
                        val searchString = findQuery.value
                        if (searchString.isNotEmpty()) {
                            val replaceString = replaceQuery.value
                            // This is a literal, case-insensitive replace of every occurrence,
                            // equivalent to the escaped pattern above. The cursor moves to the
                            // start of the document.
                            val newText = text.replace(searchString, replaceString, ignoreCase = true)
                            activeTab.textFieldValue = activeTab.textFieldValue.copy(
                                text = newText,
                                selection = androidx.compose.ui.text.TextRange(0)
                            )
                        }
                    },
                    onClose = { isFindReplaceOpen.value = false }
                )
            }

            // --- Editor Workspace ---
            if (activeTab != null) {
                // Interactive Code Editor field (using saved font size)
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Every edit from the editor is written straight back into the tab's
                    // textFieldValue. Undo history, dirty state and the derived values below all
                    // read from it.
                    CodeEditor(
                        value = activeTab.textFieldValue,
                        onValueChange = { activeTab.textFieldValue = it },
                        language = activeTab.effectiveLanguage,
                        wordWrap = activeWordWrap.value,
                        fontSizeSp = editorFontSizeSp,
                        autoIndent = autoIndent,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                // Action Controls Bar (Undo/Redo, Save, Find, Word Wrap, font size, AI)
                EditorActionBar(
                    canUndo = activeTab.history.canUndo,
                    canRedo = activeTab.history.canRedo,
                    dirty = activeTab.isDirty,
                    wordWrap = activeWordWrap.value,
                    fontSizeSp = editorFontSizeSp,
                    findOpen = isFindReplaceOpen.value,
                    onUndo = {
                        val prev = activeTab.history.undo(activeTab.textFieldValue)
                        if (prev != null) activeTab.textFieldValue = prev
                    },
                    onRedo = {
                        val next = activeTab.history.redo(activeTab.textFieldValue)
                        if (next != null) activeTab.textFieldValue = next
                    },
                    onSave = {
                        coroutineScope.launch {
                            // The snackbar is shown only after onSaveFile returns. If the save
                            // throws, the coroutine stops and no "Saved" message appears.
                            onSaveFile(activeTab)
                            snackbarHostState.showSnackbar("Saved ${activeTab.fileItem.name}")
                        }
                    },
                    onFind = { isFindReplaceOpen.value = !isFindReplaceOpen.value },
                    onWordWrap = { activeWordWrap.value = !activeWordWrap.value },
                    onUpdateFontSize = onUpdateFontSize,
                    onAi = { isAiSheetOpen.value = !isAiSheetOpen.value }
                )

                // Extract the identifier just before the cursor for matching snippets
                val currentText = activeTab.textFieldValue.text
                val cursorSelection = activeTab.textFieldValue.selection
                // This holds the run of letters, digits and underscores immediately before the
                // selection start. It is recomputed only when the text or selection changes.
                // Example: "val my_var" with the cursor at the end gives "my_var", while a cursor
                // right after a space gives "".
                val currentWord = remember(currentText, cursorSelection) {
                    val fullText = activeTab.textFieldValue.text
                    val startIdx = activeTab.textFieldValue.selection.start
                    // With the cursor at offset 0 there is nothing before it, so the word is
                    // empty.
                    if (startIdx > 0) {
                        fullText.substring(0, startIdx).takeLastWhile { it.isLetterOrDigit() || it == '_' }
                    } else {
                        ""
                    }
                }

                val currentSnippets = snippets.value
                // Keyed on the file language as well as the word, so changing a file's language
                // re-runs the lookup. An empty word never triggers a snippet lookup.
                val matchedSnippet = remember(currentWord, currentSnippets, activeTab.fileItem.language) {
                    if (currentWord.isNotEmpty()) {
                        snippetManager.findMatchingSnippet(currentWord, activeTab.fileItem.language.name)
                    } else null
                }

                // onInsert replaces the current selection, or inserts at the caret when nothing is
                // selected. onSelect re-measures the word before the cursor from the live value
                // instead of using currentWord, then swaps that word for the snippet code and
                // places the cursor after it.
                KeyboardAccessoryBar(
                    snippet = matchedSnippet,
                    onInsert = { text ->
                        // Insert or replace at cursor position
                        val startIdx = activeTab.textFieldValue.selection.start
                        val endIdx = activeTab.textFieldValue.selection.end
                        val newTextValue = activeTab.textFieldValue.text.replaceRange(startIdx, endIdx, text)
                        activeTab.textFieldValue = activeTab.textFieldValue.copy(
                            text = newTextValue,
                            selection = androidx.compose.ui.text.TextRange(startIdx + text.length)
                        )
                    },
                    onSelect = { matchedSn ->
                        // Replace the word before the cursor with the snippet highlighted in the accessory bar
                        val startIdx = activeTab.textFieldValue.selection.start
                        val textVal = activeTab.textFieldValue.text
                        val wordLength = textVal.substring(0, startIdx)
                            .takeLastWhile { it.isLetterOrDigit() || it == '_' }.length
                        val replaceStart = startIdx - wordLength
                        val newVal = textVal.replaceRange(replaceStart, startIdx, matchedSn.code)
                        activeTab.textFieldValue = activeTab.textFieldValue.copy(
                            text = newVal,
                            selection = androidx.compose.ui.text.TextRange(replaceStart + matchedSn.code.length)
                        )
                    }
                )

                // Interactive Status Bar (Row / Column, Language, Git State, Indentation spacing, Encoding)
                val (lineCount, colIndex) = remember(activeTab.textFieldValue.selection, activeTab.textFieldValue.text) {
                    // The selection start is clamped to the text length before taking the
                    // substring, so substring cannot go past the end.
                    val sc = activeTab.textFieldValue.selection.start.coerceIn(0, activeTab.textFieldValue.text.length)
                    val textBeforeCursor = activeTab.textFieldValue.text.substring(0, sc)
                    // The line number is 1-based: the count of newlines before the cursor, plus
                    // one.
                    val line = textBeforeCursor.count { it == '\n' } + 1
                    val column = sc - textBeforeCursor.lastIndexOf('\n')
                    line to column
                }

                EditorStatusBar(
                    line = lineCount,
                    column = colIndex,
                    language = activeTab.effectiveLanguage,
                    branch = if (gitStatus.value.isInitialized) gitStatus.value.currentBranch else "main",
                    initialized = gitStatus.value.isInitialized,
                    indentSize = 4,
                    encoding = "UTF-8",
                    onLanguageClick = { showChangeLanguageDialog.value = true },
                    onGitClick = {
                        isGitSheetOpen.value = true
                        coroutineScope.launch {
                            // The sheet opens before this status call completes. Until then it
                            // shows the previously stored status and staged paths.
                            val status = gitManager.status(project)
                            gitStatus.value = status
                            // Staged paths are taken from the same fresh status, so the sheet's
                            // checklist matches the branch and state just loaded.
                            stagedPaths.value = status.stagedPaths
                        }
                    },
                    onGoToLine = { showGoToLineDialog.value = true }
                )

            } else {
                // Empty Workspace Placeholder (No active files open)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.FolderOpen,
                            contentDescription = null,
                            tint = AccentCyan,
                            modifier = Modifier.size(48.dp)
                        )
                        Text(
                            text = "Workspace Ready (${project.name})",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Create a new file, create a folder, or pick files from phone storage.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(6.dp))

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Button(
                                onClick = { showEmptyNewFileDialog.value = true },
                                modifier = Modifier.testTag("empty_workspace_new_file_button"),
                                colors = ButtonDefaults.buttonColors(containerColor = AccentCyan),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("New File")
                            }
                            OutlinedButton(
                                onClick = { showEmptyNewFolderDialog.value = true },
                                modifier = Modifier.testTag("empty_workspace_new_folder_button"),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                Icon(Icons.Default.CreateNewFolder, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("New Folder")
                            }
                        }

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The import button appears only when an import callback is supplied.
                            if (onImportSafFiles != null) {
                                FilledTonalButton(
                                    onClick = {
                                        importTargetDir.value = null
                                        safImportFilesLauncher.launch(
                                            arrayOf("*/*")
                                        )
                                    },
                                    modifier = Modifier.testTag("empty_workspace_import_files_button"),
                                    shape = RoundedCornerShape(10.dp)
                                ) {
                                    Icon(Icons.Default.FileUpload, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text("Import Files")
                                }
                            }
                            TextButton(
                                onClick = { coroutineScope.launch { drawerState.open() } },
                                modifier = Modifier.testTag("empty_workspace_open_explorer_button")
                            ) {
                                Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Open Project Explorer")
                            }
                        }
                    }
                }
            }
        }

        // --- Floating Bottom Sheets ---
        // AI Assistant Popup Sheet
        AnimatedVisibility(
            visible = isAiSheetOpen.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it },
            exit = slideOutVertically { it }
        ) {
            // This sheet is placed after the Column inside the Box, so it overlays the bottom of
            // the editor instead of pushing it up. The slide uses the sheet's full height, so it
            // enters from and exits to just off-screen.
            AiAssistantSheet(
                activeFileName = activeTab?.fileItem?.name,
                messages = aiMessages,
                isGenerating = isAiGenerating,
                activeModelName = activeAiModelName,
                isFreeProvider = isFreeAiProvider,
                freeUnlockExpiryMs = freeAiUnlockExpiryMs,
                aiSwitcherState = aiSwitcherState,
                onGrantFreeUnlock = onGrantFreeAiUnlock,
                onSwitchToFree = onSwitchToFreeAi,
                onClose = { isAiSheetOpen.value = false },
                onSendMessage = onSendAiMessage,
                onCancelGeneration = onCancelAiGeneration,
                onClearChat = onClearAiChat,
                onApplyCode = onApplyCodeToFile,
                onPushToTerminal = { runCmd ->
                    coroutineScope.launch {
                        // This captures the text after either marker up to the end of that line.
                        // It runs once per marker occurrence, so several "Files saved to:" lines
                        // all contribute.
                        val pushPathsValue = java.util.regex.Pattern.compile("(?:Files saved to:|Files extracted correctly:)\\s*([^\n]+)").matcher(runCmd)
                        val pushPaths = mutableListOf<String>()
                        while (pushPathsValue.find()) {
                            // Group 1 is not optional in the pattern, so it is always present when
                            // find() succeeds.
                            val pathPart = pushPathsValue.group(1)!!.trim()
                            // Each captured line may list several comma-separated paths. Blank
                            // entries left by stray commas are dropped.
                            val folders = pathPart.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                            pushPaths.addAll(folders)
                        }

                        // When markers were found, the resolver's result is used as-is, and a null
                        // result is stored as null.
                        if (pushPaths.isNotEmpty()) {
                            onResolveAiFilesForPush(runCmd) { resolved ->
                                aiPushTargetFiles.value = resolved
                                showAiPushDialog.value = true
                            }
                        } else {
                            // Without markers, the active tab's relative path is used only if the
                            // resolver returns null.
                            val activeTabVal = activeTab
                            if (activeTabVal != null) {
                                onResolveAiFilesForPush(runCmd) { resolved ->
                                    aiPushTargetFiles.value = resolved ?: listOf(activeTabVal.fileItem.relativePath)
                                    showAiPushDialog.value = true
                                }
                            } else {
                                // With no markers and no open tab, the push target is this fixed
                                // single path.
                                val fallback = listOf("main.py")
                                aiPushTargetFiles.value = fallback
                                showAiPushDialog.value = true
                            }
                        }
                    }
                }
            )
        }

        // Git Workspace Popup Sheet
        AnimatedVisibility(
            visible = isGitSheetOpen.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it },
            exit = slideOutVertically { it }
        ) {
            // The git sheet is also drawn over the editor, at the bottom of the Box. It reads
            // gitStatus and stagedPaths as set by the status bar's git action.
            GitWorkspaceSheet(
                project = project,
                gitStatus = gitStatus.value,
                stagedPaths = stagedPaths.value,
                gitManager = gitManager,
                snackbarHostState = snackbarHostState,
                onClose = { isGitSheetOpen.value = false }
            )
        }
    }
}
