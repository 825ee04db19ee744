package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentPrimary
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextSecondary
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.ui.components.FileExtensionIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One tab in the tab bar: the file's extension icon, the file name (with a
 * trailing `*` while it has unsaved edits), and a close button. The selected
 * tab is shown in the accent color and semi-bold.
 */
@Composable
private fun TabItem(
    tab: OpenTab,
    isSelected: Boolean,
    index: Int,
    openTabs: SnapshotStateList<OpenTab>,
    activeTabIndex: MutableIntState
) {
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {

        // ── Icon + file name ──────────────────────────────────────────────────
            FileExtensionIcon(tab.fileItem.language)
            Spacer(modifier = Modifier.width(6.dp))
            // The " *" marker changes only the displayed text. The test tag uses the bare file
            // name, so it stays the same while the file is dirty.
            val name = tab.fileItem.name + if (tab.isDirty) " *" else ""
            Text(
                text = name,
                color = if (isSelected) AccentPrimary else TextSecondary,
                fontSize = 12.sp,
                fontWeight = if (isSelected) androidx.compose.ui.text.font.FontWeight.SemiBold
                             else androidx.compose.ui.text.font.FontWeight.Normal,
                fontFamily = JetBrainsMono,
                modifier = Modifier.testTag("tab_" + tab.fileItem.name),
            )

        Spacer(modifier = Modifier.width(6.dp))

        // ── × close button ────────────────────────────────────────────────────
        IconButton(
            onClick = {
                openTabs.removeAt(index)
                if (getActiveTabIndex(activeTabIndex) >= openTabs.size) {
                    // The active index is clamped only when it falls past the end. When the last
                    // tab closes, lastIndex is -1, so the active index becomes -1.
                    setActiveTabIndex(activeTabIndex, openTabs.lastIndex)
                }
            },
            modifier = Modifier.size(18.dp)) {
            Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = TextSecondary, modifier = Modifier.size(12.dp))
        }
    }
}

/** Makes the tab at [index] the active one. */
fun selectTab(index: Int, activeTabIndex: MutableIntState) {
    setActiveTabIndex(activeTabIndex, index)
}

fun findQueryChanged(findQuery: MutableState<String>, query: String) {
    setFindQuery(findQuery, query)
}

fun replaceQueryChanged(replaceQuery: MutableState<String>, query: String) {
    setReplaceQuery(replaceQuery, query)
}

/**
 * Moves [currentMatchIndex] to the next match (wrapping around to the first
 * at the end) and selects that match's range in [activeTab]'s text field.
 * No-op when there are no matches.
 */
fun findNextMatch(
    matchCount: Int,
    fullText: String,
    activeTab: OpenTab,
    currentMatchIndex: MutableIntState,
    findQuery: MutableState<String>
) {
    if (matchCount > 0) {
        // currentMatchIndex is 1-based. An index of 0 or anything at or past matchCount goes to 1.
        // For example, with 3 matches the order is 1 → 2 → 3 → 1.
        val next = if (getCurrentMatchIndex(currentMatchIndex) >= matchCount) 1 else getCurrentMatchIndex(currentMatchIndex) + 1
        setCurrentMatchIndex(currentMatchIndex, next)
        // Find the (next)th match position and select it
        val regex = Regex(Regex.escape(getFindQuery(findQuery)), RegexOption.IGNORE_CASE)
        val matches = regex.findAll(fullText)
        // If fullText has fewer matches than matchCount, the index still moves but the selection
        // is left unchanged. TextRange's end is exclusive, which is why the range's last index
        // gets +1.
        matches.elementAtOrNull(next - 1)?.let { match ->
            activeTab.textFieldValue = activeTab.textFieldValue.copy(
                selection = TextRange(match.range.first, match.range.last + 1))
        }
    }
}

/** Previous match — wraps from the first back to the last. */
fun findPreviousMatch(
    matchCount: Int,
    fullText: String,
    activeTab: OpenTab,
    currentMatchIndex: MutableIntState,
    findQuery: MutableState<String>
) {
    if (matchCount > 0) {
        // An index of 0 or 1 wraps to the last match. For example, with 3 matches the order is 1 →
        // 3 → 2 → 1.
        val prev = if (getCurrentMatchIndex(currentMatchIndex) <= 1) matchCount else getCurrentMatchIndex(currentMatchIndex) - 1
        setCurrentMatchIndex(currentMatchIndex, prev)
        val regex = Regex(Regex.escape(getFindQuery(findQuery)), RegexOption.IGNORE_CASE)
        val matches = regex.findAll(fullText)
        matches.elementAtOrNull(prev - 1)?.let { match ->
            activeTab.textFieldValue = activeTab.textFieldValue.copy(
                selection = TextRange(match.range.first, match.range.last + 1))
        }
    }
}

/**
 * Replaces the current selection with the replacement string. No-op if
 * nothing is selected or the find query is empty.
 */
fun replaceSelection(
    activeTab: OpenTab,
    fullText: String,
    findQuery: MutableState<String>,
    replaceQuery: MutableState<String>
) {
    if (getFindQuery(findQuery).isNotEmpty() &&
        activeTab.textFieldValue.selection.length > 0) {
        val sel = activeTab.textFieldValue.selection
        // Whatever is selected gets replaced, whether or not it equals the query. For example,
        // "foo bar" with 4..7 selected and replacement "baz" gives "foo baz" with the cursor at 7.
        val before = fullText.substring(0, sel.start)
        val after = fullText.substring(sel.end)
        val replaced = before + getReplaceQuery(replaceQuery) + after
        activeTab.textFieldValue = activeTab.textFieldValue.copy(
            text = replaced,
            selection = TextRange(sel.start + getReplaceQuery(replaceQuery).length))
        activeTab.isDirty = true
        // The snapshot is pushed after the assignment, so undo history records the new text with
        // its collapsed cursor.
        activeTab.history.push(activeTab.textFieldValue)
    }
}

/** Replaces ALL occurrences of the find query in the text with the replacement, ignoring case. */
fun replaceAll(
    fullText: String,
    activeTab: OpenTab,
    findQuery: MutableState<String>,
    replaceQuery: MutableState<String>
) {
    if (getFindQuery(findQuery).isNotEmpty()) {
        // This is a plain, non-regex replacement. The old selection is carried over unchanged even
        // though the text length may change.
        val replaced = fullText.replace(
            getFindQuery(findQuery), getReplaceQuery(replaceQuery), ignoreCase = true)
        activeTab.textFieldValue = activeTab.textFieldValue.copy(
            text = replaced)
        activeTab.isDirty = true
        activeTab.history.push(activeTab.textFieldValue)
    }
}

/** Hides the find/replace bar. */
fun closeFindReplace(isFindReplaceOpen: MutableState<Boolean>) {
    setFindReplaceOpen(isFindReplaceOpen, false)
}

// ── Text change ──────────────────────────────────────────────────────────────
/**
 * Receives the edited [value] (text + cursor/selection) for this buffer. When
 * [value]'s text actually differs from the current text, marks the buffer
 * dirty and records a fresh history snapshot. A same-text change (cursor or
 * selection only) still updates [OpenTab.textFieldValue], but never touches
 * the undo stack or the dirty flag.
 */
fun onTextFieldChange(activeTab: OpenTab, value: TextFieldValue) {
    // This comparison must run before the assignment below. Otherwise it would compare the new
    // text with itself and never mark the buffer dirty.
    if (value.text != activeTab.textFieldValue.text) {
        activeTab.isDirty = true
        activeTab.history.push(value)
    }
    activeTab.textFieldValue = value
}

// ── Undo / Redo ──────────────────────────────────────────────────────────────
/** Steps the buffer back one undo step, restoring its prior edit + selection. */
fun undoEdit(activeTab: OpenTab) {
    // undo is given the current value, while redo takes no argument.
    activeTab.history.undo(activeTab.textFieldValue)?.let {
        activeTab.textFieldValue = it
    }
}

/** Steps the buffer forward one redo step. No-op with nothing to redo. */
fun redoEdit(activeTab: OpenTab) {
    activeTab.history.redo()?.let {
        activeTab.textFieldValue = it
    }
}

// ── Save ─────────────────────────────────────────────────────────────────────
/** Hands the current text to [onSaveFile], marks the buffer clean, and shows a brief confirmation. */
fun saveTab(
    onSaveFile: (path: String, content: String) -> Unit,
    activeTab: OpenTab,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // If onSaveFile throws, the buffer stays dirty and no snackbar is shown.
    onSaveFile(activeTab.fileItem.path, activeTab.textFieldValue.text)
    activeTab.isDirty = false
    // showSnackbar suspends until the message is dismissed, so it runs in its own coroutine rather
    // than blocking the caller.
    coroutineScope.launch {
        snackbarHostState.showSnackbar("${activeTab.fileItem.name} saved", duration = SnackbarDuration.Short)
    }
}

fun toggleFindReplace(isFindReplaceOpen: MutableState<Boolean>) {
    setFindReplaceOpen(isFindReplaceOpen, !getFindReplaceOpen(isFindReplaceOpen))
}

fun toggleWordWrap(activeWordWrap: MutableState<Boolean>) {
    setActiveWordWrap(activeWordWrap, !getActiveWordWrap(activeWordWrap))
}

fun openAiSheet(isAiSheetOpen: MutableState<Boolean>) {
    setAiSheetOpen(isAiSheetOpen, true)
}

/**
 * Replaces the snippet's prefix just before the cursor with the snippet body
 * and places the cursor after the inserted body.
 */
private fun expandSnippet(activeTab: OpenTab, match: CodeSnippet) {
    val tfv = activeTab.textFieldValue
    val cursor = tfv.selection.start
    val fullText = tfv.text
    // The text before the cursor is not checked against the prefix. Clamping to 0 keeps substring
    // in range when the prefix is longer than the text before the cursor. For example, "for" with
    // the cursor at 3 and prefix "for" gives wordStart 0.
    val wordStart = (cursor - match.prefix.length).coerceAtLeast(0)
    val before = fullText.substring(0, wordStart)
    // Text after selection.start is kept, so any selected text stays after the inserted body.
    val after = fullText.substring(cursor)
    val newText = before + match.body + after
    val newCursor = wordStart + match.body.length
    activeTab.textFieldValue = tfv.copy(
        text = newText,
        selection = TextRange(newCursor),
    )
    activeTab.isDirty = true
    activeTab.history.push(activeTab.textFieldValue)
}

/**
 * Inserts [text] at the cursor. A four-space insertion expands
 * [matchingSnippet] instead when one is given.
 */
fun insertText(matchingSnippet: CodeSnippet?, activeTab: OpenTab, text: String) {
    // Four spaces trigger snippet expansion, and in that case the spaces themselves are not
    // inserted.
    if (text == "    " && matchingSnippet != null) {
        expandSnippet(activeTab, matchingSnippet)
    } else {
        val tfv = activeTab.textFieldValue
        val cursor = tfv.selection.start
        val fullText = tfv.text
        // The insertion point is selection.start, and selected text is kept rather than replaced.
        // For example, "abc" with the cursor at 2 and text "XY" gives "abXYc" with the cursor at
        // 4.
        val before = fullText.substring(0, cursor)
        val after = fullText.substring(cursor)
        val inserted = before + text + after
        activeTab.textFieldValue =
            tfv.copy(text = inserted, selection = TextRange(cursor + text.length))
        activeTab.isDirty = true
        activeTab.history.push(activeTab.textFieldValue)
    }
}
