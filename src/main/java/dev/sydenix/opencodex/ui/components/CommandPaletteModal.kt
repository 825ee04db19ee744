/*
 * Three editor dialogs: a searchable command palette, a go-to-line prompt and a language picker.
 * Each composable returns at once when its isOpen flag is false, so none of its remembered state
 * is composed while hidden, and the search text starts empty on each opening. The palette builds a
 * fixed list of commands. Each command's action runs the caller's callback and then onDismiss.
 * Typed text narrows the list shown in a height-capped LazyColumn. The language picker filters
 * Language.entries the same way and passes both selection and dismissal to LanguageEntry.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WrapText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.AccentPrimary
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import dev.sydenix.opencodex.core.syntax.Language

/**
 * Shows the palette only while isOpen is true. Every command it lists closes the palette after
 * running its callback, so callers never need to dismiss it themselves.
 */
@Composable
fun CommandPaletteModal(
    isOpen: Boolean,
    onDismiss: () -> Unit,
    onGoToLine: () -> Unit,
    onFormatDocument: () -> Unit,
    onChangeLanguage: () -> Unit,
    onToggleWordWrap: () -> Unit,
    onToggleFindReplace: () -> Unit,
    onOpenAiAssistant: () -> Unit,
    onOpenGit: () -> Unit,
    onOpenPushGitHub: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning before any remember call drops the query and focus requester from composition, so
    // reopening begins with an empty search.
    if (!isOpen) return

    var query by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    // Keyed on the nine command callbacks, so the list is rebuilt only when one of them changes
    // identity. Passing fresh lambdas on every recomposition rebuilds it each time.
    val allCommands = remember(onGoToLine, onFormatDocument, onChangeLanguage, onToggleWordWrap, onToggleFindReplace, onOpenAiAssistant, onOpenGit, onOpenPushGitHub, onOpenSettings) {
        // List order is the display order when the query is blank. Every action calls its callback
        // before onDismiss, so the command runs before the dialog leaves composition.
        listOf(
            CommandPaletteItem("format_doc", "Format Document / Beautify Code", "Re-indent and format current file", "Alt+Shift+F", Icons.Default.FormatAlignLeft, AccentGreen, action = {
                onFormatDocument()
                onDismiss()
            }),
            CommandPaletteItem("goto_line", "Go to Line...", "Jump directly to line number", "Ctrl+G", Icons.Default.Search, AccentCyan, action = {
                onGoToLine()
                onDismiss()
            }),
            CommandPaletteItem("change_lang", "Change Language Mode", "Switch syntax highlighting engine", "Ctrl+K M", Icons.Default.DataObject, AccentOrange, action = {
                onChangeLanguage()
                onDismiss()
            }),
            CommandPaletteItem("toggle_wrap", "Toggle Word Wrap", "Wrap long code lines", "Alt+Z", Icons.Default.WrapText, AccentPrimary, action = {
                onToggleWordWrap()
                onDismiss()
            }),
            CommandPaletteItem("find_replace", "Find and Replace", "Search and substitute strings in file", "Ctrl+F", Icons.Default.Search, AccentCyan, action = {
                onToggleFindReplace()
                onDismiss()
            }),
            CommandPaletteItem("ai_assist", "AI Assistant: Whole Repo & Code", "Ask AI to generate, refactor, or explain", "Ctrl+I", Icons.Default.AutoAwesome, AccentCyan, action = {
                onOpenAiAssistant()
                onDismiss()
            }),
            CommandPaletteItem("git_status", "Git: View Source Control & History", "Stage, commit changes, view past commits", "Ctrl+Shift+G", Icons.Default.AccountTree, AccentOrange, action = {
                onOpenGit()
                onDismiss()
            }),
            CommandPaletteItem("github_push", "GitHub: Push to Repository / Branch", "Push current file or AI changes to GitHub", "Ctrl+Shift+P", Icons.Default.CloudUpload, AccentOrange, action = {
                onOpenPushGitHub()
                onDismiss()
            }),
            CommandPaletteItem("settings", "Preferences: Open Settings", "Configure AI keys, themes, font size, Git signing", "Ctrl+,", Icons.Default.Settings, TextPrimary, action = {
                onOpenSettings()
                onDismiss()
            })
        )
    }

    // Matches the query anywhere in the title or subtitle, ignoring case. For example, "git"
    // matches the Git and GitHub titles and also the settings subtitle "...Git signing", giving
    // three rows. A null subtitle counts as no match, and a whitespace-only query shows every
    // command.
    val filteredCommands = remember(query, allCommands) {
        if (query.isBlank()) allCommands
        else allCommands.filter {
            it.title.contains(query, ignoreCase = true) ||
                    it.subtitle?.contains(query, ignoreCase = true) == true
        }
    }

    // The confirm slot is empty, so the only button is Close. Commands run only from their entries
    // in the list.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier.testTag("command_palette_dialog"),
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = { Text("Command Palette") },
        text = {
            LaunchedEffect(Unit) {
                // Runs once when the text slot enters composition. It relies on the focusRequester
                // being attached to the search field in that same pass, so typing can start
                // without a tap.
                focusRequester.requestFocus()
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .testTag("command_palette_search_field"),
                    placeholder = { Text("Type a command...") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = AccentCyan,
                        unfocusedBorderColor = DarkBorder
                    )
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Caps the list at 280dp. Longer lists scroll inside the dialog instead of growing
                // it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp)
                ) {
                    // Uses id as the item key. The nine ids are distinct, which LazyColumn
                    // requires: a repeated key would make it throw.
                    items(filteredCommands, key = { it.id }) { item ->
                        CommandPaletteEntry(item = item)
                    }
                }
            }
        },
        containerColor = DarkSurface
    )
}

/**
 * Asks for a 1-based line number and reports it through onConfirmLine only when it lies within
 * 1..totalLines.
 */
@Composable
fun GoToLineDialog(
    isOpen: Boolean,
    totalLines: Int,
    onDismiss: () -> Unit,
    onConfirmLine: (Int) -> Unit
) {
    if (!isOpen) return
    var lineInput by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    // The Go button is enabled only when the input parses to a value in 1..totalLines, and onClick
    // checks the range again. With totalLines = 120, "0" and "121" leave it disabled while "45"
    // enables it. If totalLines is 0, the range is empty and Go never enables. Input such as
    // "99999999999" overflows Int, so toIntOrNull gives null and Go stays disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val lineNum = lineInput.toIntOrNull()
                    if (lineNum != null && lineNum in 1..totalLines) {
                        // The line is reported before dismissal, so the caller receives the value
                        // while the dialog is still open.
                        onConfirmLine(lineNum)
                        onDismiss()
                    }
                },
                enabled = lineInput.toIntOrNull()?.let { it in 1..totalLines } == true
            ) { Text("Go") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Go to Line") },
        text = {
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
            Column {
                // Shows the same bounds that the Go button enforces.
                Text(
                    "Enter line number between 1 and $totalLines:",
                    color = TextSecondary,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                // onValueChange keeps only digit characters, so pasting "12a3" stores "123". A
                // minus sign is also stripped, which rules out negative numbers.
                OutlinedTextField(
                    value = lineInput,
                    onValueChange = { lineInput = it.filter { c -> c.isDigit() } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .testTag("goto_line_input"),
                    placeholder = { Text("Line number") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = AccentCyan,
                        unfocusedBorderColor = DarkBorder
                    )
                )
            }
        },
        containerColor = DarkSurface
    )
}

/**
 * Lists every Language entry, narrowed by a search box. Highlighting of the current language and
 * the handling of a pick are left to LanguageEntry through the callbacks it receives.
 */
@Composable
fun ChangeLanguageDialog(
    isOpen: Boolean,
    currentLanguage: Language,
    onDismiss: () -> Unit,
    onSelectLanguage: (Language) -> Unit
) {
    if (!isOpen) return
    var search by remember { mutableStateOf("") }

    // Recomputed only when the search text changes, since the enum entries are fixed. A query
    // matches either the displayName or the id, ignoring case, and a blank query lists all
    // entries.
    val languages = remember(search) {
        if (search.isBlank()) Language.entries
        else Language.entries.filter {
            it.displayName.contains(search, ignoreCase = true) ||
                    it.id.contains(search, ignoreCase = true)
        }
    }

    // There is no confirm button here, so choosing a language happens only through an entry row.
    // Cancel and outside taps both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Change Language Mode") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search languages...") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = AccentCyan,
                        unfocusedBorderColor = DarkBorder
                    )
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Caps the list at 240dp and scrolls beyond that.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)
                ) {
                    // No key is given, so rows are identified by their position in the filtered
                    // list.
                    items(languages) { lang ->
                        LanguageEntry(
                            lang = lang,
                            currentLang = currentLanguage,
                            onSelect = onSelectLanguage,
                            onDismissDialog = onDismiss
                        )
                    }
                }
            }
        },
        containerColor = DarkSurface
    )
}
