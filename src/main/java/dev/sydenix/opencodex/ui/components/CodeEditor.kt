/*
 * Renders an editable code area beside a line-number gutter, both inside one vertically scrolling
 * row so they scroll together. The caller owns the text state: every edit passes through a wrapper
 * that may insert indentation after a newline, then goes to the caller's onValueChange. The text's
 * line list sets the gutter's number count, the current-line highlight and the gutter width. The
 * text field reports its layout, which is stored and used to give each gutter number the height of
 * its line's wrapped rows. Until the first layout arrives, each number uses the default height of
 * its text style.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.CodeTextStyle
import com.example.ui.theme.DarkEditorBackground
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

import dev.sydenix.opencodex.core.syntax.Language

/**
 * A realistic code editor text-area with:
 * - Line-number gutter
 * - Syntax highlighting (via [SyntaxVisualTransformation])
 * - Word-wrap toggle
 * - Auto-indent on newline (optional)
 * - Font-size scaling
 * - Current-line highlight in gutter
 * - Synchronised scroll: gutter and editor scroll together
 */
@Composable
fun CodeEditor(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    language: Language,
    fontSizeSp: Float,
    wordWrap: Boolean,
    autoIndent: Boolean,
    modifier: Modifier = Modifier
) {
    // The line height is 1.45 times the font size, so a 14sp font gives 20.3sp lines.
    val lineHeightSp = fontSizeSp * 1.45f
    val editorStyle = CodeTextStyle.copy(
        color = TextPrimary,
        fontSize = fontSizeSp.sp,
        lineHeight = lineHeightSp.sp
    )
    // Copying editorStyle keeps the editor's lineHeight while the font shrinks to 90%, so each
    // number's row is as tall as an unwrapped text line even without measured heights.
    val gutterStyle = editorStyle.copy(
        color = TextMuted,
        fontSize = (fontSizeSp * 0.9f).sp
    )
    // Compute line count for gutter
    val lines = remember(value.text) { value.text.split("\n") }
    // split always returns at least one entry, and "" gives [""]. A trailing newline adds an empty
    // entry, so "a\n" counts 2 lines, matching the empty line the cursor can sit on.
    val lineCount = lines.size.coerceAtLeast(1)
    // Current line index (for highlight)
    val currentLineIndex by remember(value.selection, value.text) {
        derivedStateOf {
            // Clamping keeps a stale or out-of-range selection from pushing the search past the
            // text.
            val cursor = value.selection.start.coerceIn(0, value.text.length)
            var offset = 0
            // Falls back to the last line when the cursor is past every line
            var lineIdx = (lines.size - 1).coerceAtLeast(0)
            for ((i, line) in lines.withIndex()) {
                val lineEnd = offset + line.length + 1 // +1 for '\n'
                // The last-line clause catches a cursor equal to the text length, which no range
                // covers because the final line has no newline.
                if (cursor in offset until lineEnd || i == lines.lastIndex && cursor >= offset) {
                    lineIdx = i
                    break
                }
                offset = lineEnd
            }
            lineIdx
        }
    }
    // Each gutter number is as tall as its line's rows in the text's layout: with word wrap a
    // long line takes several rows, and later numbers stay level with their lines.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current
    // Sums row heights per logical line, so a line wrapped over 3 rows of 20px gets 60px. The line
    // < lineCount guard keeps writes in bounds if the stored layout has more lines than the
    // current text.
    val lineHeightsPx = remember(textLayout, lineCount) {
        textLayout?.let { layout ->
            FloatArray(lineCount).also { heights ->
                var line = 0
                for (row in 0 until layout.lineCount) {
                    // A row starts a new logical line only when the character just before it is a
                    // newline. The row > 0 check avoids reading index -1.
                    if (row > 0 && layout.layoutInput.text[layout.getLineStart(row) - 1] == '\n') line++
                    if (line < lineCount) heights[line] += layout.getLineBottom(row) - layout.getLineTop(row)
                }
            }
        }
    }
    // One vertical scroll state sits on the whole row. Horizontal scroll applies only to the
    // editor body, and only when word wrap is off.
    val verticalScroll = rememberScrollState()
    val horizontalScroll = rememberScrollState()
    // The transformation is rebuilt only when the language changes, not on every keystroke.
    val syntaxTransformation = remember(language) { SyntaxVisualTransformation(language) }
    // Gutter width: at least 2 chars, expand with digits
    val gutterWidth = remember(lineCount, fontSizeSp) {
        // For 150 lines at 14sp, 3 digits times 8.68 plus 20 gives 46.04dp, inside the 38 to 76dp
        // clamp.
        val maxDigits = lineCount.toString().length.coerceAtLeast(2)
        val gutterCharWidth = (fontSizeSp * 0.62f)
        (maxDigits * gutterCharWidth + 20f).dp.coerceIn(38.dp, 76.dp)
    }
    // Apply auto-indent on newline
    val safeOnValueChange: (TextFieldValue) -> Unit = remember(autoIndent, value, onValueChange) {
        { newVal ->
            try {
                // Indentation is considered only when the text grew and contains a newline. The
                // character just before the cursor must be that newline, so a paste ending in a
                // newline also triggers it.
                val indentedVal = if (autoIndent && newVal.text.length > value.text.length &&
                    newVal.text.contains("\n")) {
                    val cursor = newVal.selection.start
                    val justTypedIdx = cursor - 1
                    if (justTypedIdx in newVal.text.indices &&
                        newVal.text[justTypedIdx] == '\n'
                    ) {
                        // find leading whitespace of the previous line
                        val before    = newVal.text.substring(0, justTypedIdx)
                        // The line before the new newline supplies the indent to copy.
                        val lastLine  = before.substringAfterLast('\n')
                        // For "  if (x) {" followed by Enter, this indent is two spaces and the
                        // extra is four, so six spaces are inserted and the cursor moves past
                        // them.
                        val indent    = lastLine.takeWhile { it.isWhitespace() }
                        // extra indent after opening braces
                        val extra = if (lastLine.trimEnd().endsWith('{') ||
                            lastLine.trimEnd().endsWith(':') ||
                            lastLine.trimEnd().endsWith('[') ||
                            lastLine.trimEnd().endsWith('(')
                        ) "    " else ""
                        val indentStr = indent + extra
                        // An empty indent yields null, so the raw value passes through unchanged.
                        if (indentStr.isNotEmpty()) {
                            val newText = newVal.text.substring(0, justTypedIdx + 1) +
                                    indentStr +
                                    newVal.text.substring(justTypedIdx + 1)
                            val newCursor = justTypedIdx + 1 + indentStr.length
                            newVal.copy(
                                text      = newText,
                                selection = TextRange(newCursor)
                            )
                        } else null
                    } else null
                } else null
                // The wrapper is remembered with value as a key, so this comparison always uses
                // the text current when the edit arrived.
                onValueChange(indentedVal ?: newVal)
            } catch (e: Exception) {
                // If anything goes weird, fall back to the raw value change
                onValueChange(newVal)
            }
        }
    }
    // ── Layout ────────────────────────────────────────────────────────────────
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The layout direction is forced left-to-right above this point, keeping the gutter on the
        // left and the numbers end-aligned in any locale.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(DarkEditorBackground)
                .testTag("code_editor_container")
        ) {
            // Putting gutter and editor in one vertically scrolled Row is what keeps their scroll
            // positions identical.
            Row(
                modifier             = Modifier
                    .fillMaxSize()
                    .verticalScroll(verticalScroll)
            ) {
                // ── Gutter ──────────────────────────────────────────────────
                Column(
                    modifier = Modifier
                        .width(gutterWidth)
                        .background(Color(0xFF0D1117))
                        .drawBehind {
                            // Draws a 1dp border on the gutter's right edge, behind its content.
                            drawLine(
                                color       = Color(0xFF21262D),
                                start       = Offset(size.width, 0f),
                                end         = Offset(size.width, size.height),
                                strokeWidth = 1.dp.toPx()
                            )
                        }
                        .padding(vertical = 8.dp, horizontal = 6.dp)
                ) {
                    // Each number's height comes from the measured pixel height, converted to dp.
                    // A missing layout or a zero height falls back to the style's line height.
                    for (i in 1..lineCount) {
                        // Only the number matching the cursor's line gets the primary colour and a
                        // tinted background.
                        val isCurrent = (i - 1) == currentLineIndex
                        Text(
                            text      = i.toString(),
                            style     = gutterStyle.copy(
                                color = if (isCurrent)
                                    MaterialTheme.colorScheme.primary
                                else
                                    TextMuted
                            ),
                            textAlign = TextAlign.End,
                            modifier  = Modifier
                                .fillMaxWidth()
                                .then(
                                    lineHeightsPx?.get(i - 1)?.takeIf { it > 0f }
                                        ?.let { Modifier.height(with(density) { it.toDp() }) } ?: Modifier
                                )
                                .background(
                                    if (isCurrent)
                                        Color(0x227C9DFF)
                                    else
                                        Color.Transparent
                                )
                        )
                    }
                }
                // ── Editor body ─────────────────────────────────────────────
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 400.dp) // Minimum height of the editing area
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .then(
                            if (wordWrap) Modifier
                            else Modifier.horizontalScroll(horizontalScroll)
                        )
                ) {
                    // Each new layout stored by onTextLayout changes textLayout, which recomputes
                    // lineHeightsPx and resizes the gutter numbers.
                    BasicTextField(
                        value                = value,
                        onValueChange        = safeOnValueChange,
                        modifier             = Modifier
                            .fillMaxWidth()
                            // min height is provided by the outer Box (defaultMinSize)
                            .testTag("code_editor_textfield"),
                        textStyle            = editorStyle,
                        visualTransformation = syntaxTransformation,
                        onTextLayout         = { textLayout = it },
                        cursorBrush          = SolidColor(MaterialTheme.colorScheme.primary)
                    )
                }
            }
        }
    }
}
