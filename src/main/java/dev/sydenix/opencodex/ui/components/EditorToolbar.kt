/*
 * Two stateless Compose bars for a code editor: a top action row and a row of symbol keys shown
 * above the keyboard. Neither keeps editor state of its own; flags such as undo availability,
 * unsaved changes, word wrap and font size come in as parameters, and every tap goes back out
 * through a callback. The caller therefore owns the editor state, applies each change and passes
 * the new values back in for the next recomposition. Both bars lay their contents in a
 * horizontally scrolling row, so buttons that do not fit the screen width can be scrolled to.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FindReplace
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.WrapText
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.DarkSurfaceVariant
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

import dev.sydenix.opencodex.domain.model.CodeSnippet

/**
 * Draws the editor's action row from the flags it is given and reports each tap through the
 * matching callback. It changes no state itself, so a button's look only updates once the caller
 * passes in new values. Undo and redo are disabled and shown in the muted colour when their flag
 * is false. The font size buttons ask for a size one step up or down, limited to the range 10 to
 * 28.
 */
@Composable
fun EditorActionBar(
    canUndo: Boolean,
    canRedo: Boolean,
    isDirty: Boolean,
    wordWrap: Boolean,
    fontSizeSp: Float,
    isFindReplaceOpen: Boolean,
    onUndoClick: () -> Unit,
    onRedoClick: () -> Unit,
    onSaveClick: () -> Unit,
    onToggleFindReplace: () -> Unit,
    onToggleWordWrap: () -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onOpenAiClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("editor_action_bar"),
        color = DarkSurface,
        tonalElevation = 2.dp,
        shadowElevation = 0.dp
    ) {
        // The scroll state is remembered, so the scroll position survives recomposition. Without
        // horizontalScroll, buttons past the screen width would be cut off instead of being
        // reachable by scrolling.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Save Icon with dirty indication
            IconButton(
                onClick = onSaveClick,
                modifier = Modifier.testTag("save_button")
            ) {
                // Unsaved changes are shown twice: an orange dot badge that is only drawn while
                // isDirty is true, and the icon tint, which is orange when dirty and green
                // otherwise.
                BadgedBox(
                    badge = {
                        if (isDirty) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .background(AccentOrange, CircleShape)
                            )
                        }
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Save,
                        contentDescription = "Save file",
                        tint = if (isDirty) AccentOrange else AccentGreen
                    )
                }
            }

            // Undo Icon
            IconButton(
                onClick = onUndoClick,
                enabled = canUndo,
                modifier = Modifier.testTag("undo_button")
            ) {
                Icon(
                    imageVector = Icons.Default.Undo,
                    contentDescription = "Undo",
                    tint = if (canUndo) TextPrimary else TextMuted
                )
            }

            // Redo Icon
            IconButton(
                onClick = onRedoClick,
                enabled = canRedo,
                modifier = Modifier.testTag("redo_button")
            ) {
                Icon(
                    imageVector = Icons.Default.Redo,
                    contentDescription = "Redo",
                    tint = if (canRedo) TextPrimary else TextMuted
                )
            }

            // Find and Replace Icon toggle
            IconButton(
                onClick = onToggleFindReplace,
                modifier = Modifier.testTag("find_replace_toggle")
            ) {
                // The tint only reflects isFindReplaceOpen. The button has no enabled flag, so it
                // always calls the toggle callback and the caller decides what opening or closing
                // means.
                Icon(
                    imageVector = Icons.Default.FindReplace,
                    contentDescription = "Find & Replace",
                    tint = if (isFindReplaceOpen) MaterialTheme.colorScheme.primary else TextPrimary
                )
            }

            // Word Wrap Toggle Icon
            IconButton(
                onClick = onToggleWordWrap,
                modifier = Modifier.testTag("word_wrap_toggle")
            ) {
                Icon(
                    imageVector = Icons.Default.WrapText,
                    contentDescription = "Word Wrap",
                    tint = if (wordWrap) MaterialTheme.colorScheme.primary else TextPrimary
                )
            }

            // Font size buttons
            Row(
                modifier = Modifier
                    .background(DarkSurfaceVariant, RoundedCornerShape(8.dp))
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The lambda is remembered with fontSizeSp and onFontSizeChange as keys, so it is
                // rebuilt whenever either changes and never works from an old size. For example,
                // at 11 a tap requests 10, and at 10 a tap does nothing.
                val fontSizeDecrease = remember(fontSizeSp, onFontSizeChange) {
                    {
                        if (fontSizeSp > 10f) {
                            onFontSizeChange(fontSizeSp - 1f)
                        }
                    }
                }
                TextButton(
                    onClick = fontSizeDecrease,
                    modifier = Modifier.size(32.dp)
                ) {
                    Text(
                        text = "-",
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = JetBrainsMono
                    )
                }

                // toInt drops the fraction rather than rounding, so a size of 14.7 is shown as
                // "14sp".
                Text(
                    text = "${fontSizeSp.toInt()}sp",
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontFamily = JetBrainsMono,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )

                // This mirrors the decrease lambda with an upper limit. At 27 a tap requests 28,
                // and at 28 a tap does nothing. The label does not change until the caller passes
                // the new size back in.
                val fontSizeIncrease = remember(fontSizeSp, onFontSizeChange) {
                    {
                        if (fontSizeSp < 28f) {
                            onFontSizeChange(fontSizeSp + 1f)
                        }
                    }
                }
                TextButton(
                    onClick = fontSizeIncrease,
                    modifier = Modifier.size(32.dp)
                ) {
                    Text(
                        text = "+",
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = JetBrainsMono
                    )
                }
            }

            Spacer(Modifier.weight(1f))

            // AI assistant button
            FilledTonalButton(
                onClick = onOpenAiClick,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .padding(end = 4.dp)
                    .testTag("open_ai_assistant_button")
            ) {
                // The description is null because the "AI ASSIST" text next to the icon already
                // labels the button.
                Icon(
                    imageVector = Icons.Default.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "AI ASSIST",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = JetBrainsMono
                )
            }
        }
    }
}

/**
 * Draws a scrolling row of symbol keys that insert text through onInsertText. When the caller
 * passes a matchingSnippet, a chip for that snippet comes first. The component never edits text
 * itself; it only builds the string to insert and passes it on.
 */
@Composable
fun KeyboardAccessoryBar(
    onInsertText: (String) -> Unit,
    matchingSnippet: CodeSnippet? = null,
    onExpandSnippet: (CodeSnippet) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Each entry pairs a key label with a companion string. A non-empty companion is a closing
    // character that is inserted along with the label. An empty companion means only the label is
    // inserted. "TAB" is the one exception: it inserts its companion, four spaces, and never the
    // word itself.
    val symbols = listOf(
        "TAB" to "    ", "{" to "}",
        "(" to ")", "[" to "]", "\"" to "\"", "'" to "'",
        ";" to "", "=" to "", "->" to "", "<" to ">",
        "." to "", ":" to "", "$" to "", "_" to "",
        "+" to "", "!" to ""
    )

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("keyboard_accessory_bar"),
        color = Color(0xFF161920),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Snippet Expansion Button
            if (matchingSnippet != null) {
                // The chip only appears when matchingSnippet is non-null. A tap passes that same
                // snippet to onExpandSnippet. The snippet prefix appears both in the label and in
                // the test tag, so a test can find the chip for a given prefix.
                Surface(
                    onClick = { onExpandSnippet(matchingSnippet) },
                    shape = RoundedCornerShape(8.dp),
                    color = AccentCyan.copy(alpha = 0.25f),
                    modifier = Modifier
                        .height(34.dp)
                        .testTag("snippet_expand_chip_${matchingSnippet.prefix}")
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = AccentCyan
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "Expand '${matchingSnippet.prefix}'",
                            color = AccentCyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = JetBrainsMono
                        )
                    }
                }
            }

            // The keys come out in list order, with one Surface for each entry. Because the list
            // is fixed, each remember call inside the loop lines up with the same key on every
            // recomposition.
            for ((symbol, pair) in symbols) {
                // This is keyed on both strings and on onInsertText, so the remembered lambda
                // always calls the caller's current callback.
                val action = remember(pair, symbol, onInsertText) {
                    {
                        // Worked cases: "{" with "}" inserts "{}", "<" with ">" inserts "<>", and
                        // "\"" with "\"" inserts two quotes. "TAB" takes the else branch and
                        // inserts its four spaces. ";" has an empty companion, so ifEmpty falls
                        // back to the label and inserts ";".
                        if (pair.isNotEmpty() && symbol != "TAB") {
                            onInsertText(symbol + pair)
                        } else {
                            onInsertText(pair.ifEmpty { symbol })
                        }
                    }
                }
                Surface(
                    onClick = action,
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFF262C36),
                    modifier = Modifier
                        .height(34.dp)
                        .testTag("accessory_key_$symbol")
                ) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.padding(horizontal = 10.dp)
                    ) {
                        Text(
                            text = symbol,
                            color = TextPrimary,
                            fontSize = 13.sp,
                            fontFamily = JetBrainsMono,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
