/*
 * Checks that SyntaxHighlighter keeps the text intact and colours a keyword only where it stands
 * as code.
 */
package dev.sydenix.opencodex.core.syntax

import com.example.ui.theme.SyntaxComment
import com.example.ui.theme.SyntaxKeyword
import com.example.ui.theme.SyntaxString
import org.junit.Assert.assertEquals
import org.junit.Test

class SyntaxHighlighterTest {
    @Test
    fun coloursKeywordsButNotTheSameWordInAStringOrComment() {
        // The word val appears three times: as code at 0..3, inside the string literal at 8..13
        // counting its quotes, and in the comment, which runs from 14 to the end at 20.
        val text = "val s = \"val\" // val"
        val highlighted = SyntaxHighlighter.highlight(text, Language.KOTLIN)
        assertEquals(text, highlighted.text)
        // The spans are compared as an ordered list, so they must come out sorted by start, with
        // exclusive ends.
        assertEquals(
            listOf(Triple(0, 3, SyntaxKeyword), Triple(8, 13, SyntaxString), Triple(14, 20, SyntaxComment)),
            highlighted.spanStyles.map { Triple(it.start, it.end, it.item.color) }
        )
    }
}
