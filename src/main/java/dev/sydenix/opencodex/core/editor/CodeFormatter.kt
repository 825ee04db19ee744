package dev.sydenix.opencodex.core.editor

import dev.sydenix.opencodex.core.syntax.Language

/**
 * A lightweight, brace-based code formatter that normalizes indentation
 * for several common languages. This is not a full parser — it is a best-effort
 * Beautify for the editor.
 */
object CodeFormatter {
    fun format(source: String, language: Language, indentSpaces: Int = 4): String {
        // Blank input comes back unchanged, with no trailing newline added.
        if (source.isBlank()) return source
        return when (language) {
            Language.JSON -> formatJson(source, indentSpaces)
            Language.PYTHON -> formatPython(source, indentSpaces)
            Language.KOTLIN, Language.JAVA, Language.JAVASCRIPT, Language.TYPESCRIPT, Language.CSS ->
                formatCStyle(source, indentSpaces)
            else -> formatGeneric(source, indentSpaces)
        }
    }

    private fun formatJson(json: String, indentSpaces: Int): String {
        val indentUnit = " ".repeat(indentSpaces)
        val sb = StringBuilder()
        var indentLevel = 0
        var inQuotes = false
        var escape = false

        // The escape branch is checked before the quote branch, so an escaped quote inside a
        // string never toggles inQuotes.
        for (ch in json.trim()) {
            when {
                escape -> {
                    sb.append(ch)
                    escape = false
                }
                ch == '\\' -> {
                    sb.append(ch)
                    escape = true
                }
                ch == '"' -> {
                    inQuotes = !inQuotes
                    sb.append(ch)
                }
                inQuotes -> sb.append(ch)
                ch == '{' || ch == '[' -> {
                    sb.append(ch)
                    indentLevel++
                    sb.append("\n").append(indentUnit.repeat(indentLevel))
                }
                ch == '}' || ch == ']' -> {
                    // Clamped at zero so an extra closer can't pass a negative count to repeat,
                    // which throws.
                    indentLevel = (indentLevel - 1).coerceAtLeast(0)
                    sb.append("\n").append(indentUnit.repeat(indentLevel))
                    sb.append(ch)
                }
                ch == ',' -> {
                    sb.append(ch)
                    sb.append("\n").append(indentUnit.repeat(indentLevel))
                }
                ch == ':' -> sb.append(": ")
                // Whitespace outside strings is dropped and the layout rebuilt from scratch;
                // whitespace inside strings is kept because the inQuotes branch matches first.
                ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' -> { /* skip */ }
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    private fun formatCStyle(source: String, indentSpaces: Int): String {
        val indentUnit = " ".repeat(indentSpaces)
        val lines = source.split("\n")
        val result = StringBuilder()
        var indentLevel = 0

        for (rawLine in lines) {
            val trimmed = rawLine.trim()
            if (trimmed.isEmpty()) {
                result.append("\n")
                continue
            }

            // Decrease indent before lines starting with closing braces / parens / brackets
            val leadingClose = trimmed.takeWhile { it == '}' || it == ')' || it == ']' }.length
            // A line dedents one level at most, however many closers lead it: "})" at level 2
            // prints at level 1, then the loop below brings the level to 0.
            val effectiveIndent = if (leadingClose > 0 || trimmed.startsWith("else") ||
                trimmed.startsWith("catch") || trimmed.startsWith("finally")
            ) {
                (indentLevel - 1).coerceAtLeast(0)
            } else {
                indentLevel
            }

            result.append(indentUnit.repeat(effectiveIndent)).append(trimmed).append("\n")

            // Compute net brace/paren balance for indentation tracking
            for (i in trimmed.indices) {
                // The next line's level is the net balance of every bracket on this one, so
                // "foo(a) {" adds one level.
                when (trimmed[i]) {
                    '{', '(', '[' -> indentLevel++
                    '}', ')', ']' -> indentLevel = (indentLevel - 1).coerceAtLeast(0)
                    else -> { /* no-op */ }
                }
            }
        }

        // Trailing blank lines are removed and exactly one final newline is added.
        return result.toString().trimEnd() + "\n"
    }

    private fun formatPython(source: String, indentSpaces: Int): String {
        // Heuristic only: lines are re-indented to the requested width,
        // one level deeper after each line ending in ':', and out of every
        // block whose body was indented deeper than the line.
        val indentUnit = " ".repeat(indentSpaces)
        val lines = source.split("\n")
        val result = StringBuilder()
        // Original indent width of each open block's body, innermost last.
        val blockIndents = mutableListOf<Int>()
        var opensBlock = false

        for (rawLine in lines) {
            val trimmed = rawLine.trim()
            if (trimmed.isEmpty()) {
                result.append("\n")
                continue
            }

            val width = rawLine.length - rawLine.trimStart().length
            var closed = false
            if (opensBlock) {
                blockIndents.add(width)
            } else {
                while (blockIndents.isNotEmpty() && width < blockIndents.last()) {
                    blockIndents.removeAt(blockIndents.lastIndex)
                    closed = true
                }
            }

            // Dedent for elif/else/except/finally written at their body's indent
            val dedents = trimmed.startsWith("elif") || trimmed.startsWith("else:") ||
                trimmed.startsWith("except") || trimmed.startsWith("finally:")
            if (dedents && !opensBlock && !closed && blockIndents.isNotEmpty()) {
                blockIndents.removeAt(blockIndents.lastIndex)
            }

            result.append(indentUnit.repeat(blockIndents.size)).append(trimmed).append("\n")

            // Only a trailing ':' opens a block; the next line sets its body's indent.
            opensBlock = trimmed.endsWith(":")
        }

        return result.toString().trimEnd() + "\n"
    }

    private fun formatGeneric(source: String, indentSpaces: Int): String {
        // Generic: reuse C-style brace indentation.
        return formatCStyle(source, indentSpaces)
    }
}
