/*
 * Checks CodeFormatter's re-indenting for Kotlin, JSON and Python input at a given indent width,
 * and that blank input comes back unchanged.
 */
package dev.sydenix.opencodex.core.editor

import dev.sydenix.opencodex.core.syntax.Language
import org.junit.Assert.assertEquals
import org.junit.Test

class CodeFormatterTest {
    @Test
    fun kotlinBracesSetTheIndent() {
        // Every input line starts unindented, so brace depth alone sets each indent; the output
        // also gains a trailing newline.
        val source = "fun main() {\nif (ok) {\nprintln(\"hi\")\n}\n}"
        assertEquals(
            "fun main() {\n    if (ok) {\n        println(\"hi\")\n    }\n}\n",
            CodeFormatter.format(source, Language.KOTLIN, 4)
        )
    }

    @Test
    fun jsonIsLaidOutAndBlankInputKept() {
        // Compact JSON is spread one value per line with a two-space indent, and here no trailing
        // newline is added.
        assertEquals("{\n  \"a\": [\n    1,\n    2\n  ]\n}", CodeFormatter.format("{\"a\":[1, 2]}", Language.JSON, 2))
        // Whitespace-only input is returned as it is, with no newline added, and the indent
        // argument can be left out.
        assertEquals("  ", CodeFormatter.format("  ", Language.KOTLIN))
    }

    @Test
    fun pythonLinesIndentedLessThanTheirBlockDedent() {
        // Two-space levels become four-space levels; else and print sit at a lower indent than the
        // line before them, so they close a block and move back out.
        val source = "def f(x):\n  if x:\n    return 1\n  else:\n    return 2\nprint(f(1))"
        assertEquals(
            "def f(x):\n    if x:\n        return 1\n    else:\n        return 2\nprint(f(1))\n",
            CodeFormatter.format(source, Language.PYTHON, 4)
        )
    }
}
