/*
 * Colours source text with one regex per language, built once as four alternative groups: comment,
 * string, number and word. highlight walks the non-overlapping matches from left to right, picks a
 * colour from whichever group matched, and styles a word only when it is in that language's
 * keyword set. Because a comment or string match consumes its whole span, keywords and numbers
 * inside it are never coloured separately.
 */
package dev.sydenix.opencodex.core.syntax

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.example.ui.theme.SyntaxComment
import com.example.ui.theme.SyntaxKeyword
import com.example.ui.theme.SyntaxNumber
import com.example.ui.theme.SyntaxString

/**
 * Colours comments, strings, numbers and keywords. The text is kept as it is, so offsets map one
 * to one.
 */
object SyntaxHighlighter {
    /**
     * The list is split on single spaces, and lookups are case-sensitive for every language except
     * SQL.
     */
    private val kotlinKeywords = ("package import class interface object fun val var if else when for while do " +
        "return break continue try catch finally throw in is as null true false this super override private " +
        "public protected internal open abstract sealed data enum companion suspend inline lateinit const " +
        "typealias by init constructor where out vararg operator").split(' ').toSet()
    private val jsKeywords = ("function var let const if else for while do return break continue switch case " +
        "default new this class extends super import export from try catch finally throw typeof instanceof in " +
        "of null undefined true false async await yield delete void").split(' ').toSet()

    /**
     * A language missing from this map gets a never-matching word group, so none of its words are
     * coloured.
     */
    private val keywords: Map<Language, Set<String>> = mapOf(
        Language.KOTLIN to kotlinKeywords,
        Language.GRADLE to kotlinKeywords,
        Language.JAVA to ("package import class interface enum extends implements public private protected " +
            "static final abstract void int long short byte char boolean float double new return if else for " +
            "while do switch case default break continue try catch finally throw throws this super null true " +
            "false instanceof synchronized volatile").split(' ').toSet(),
        Language.PYTHON to ("def class return if elif else for while in not and or is None True False import " +
            "from as try except finally raise with lambda yield pass break continue global nonlocal assert del " +
            "async await").split(' ').toSet(),
        Language.JAVASCRIPT to jsKeywords,
        Language.TYPESCRIPT to jsKeywords + "interface type enum implements public private protected readonly as any string number boolean".split(' '),
        Language.PHP to ("function class public private protected static return if else elseif foreach for " +
            "while echo new null true false array use namespace try catch throw extends implements").split(' ').toSet(),
        Language.SQL to ("select from where insert into values update set delete create table drop alter index " +
            "primary key foreign references not null and or join left right inner outer on group by order " +
            "having limit as distinct union default unique integer text varchar").split(' ').toSet(),
        Language.JSON to setOf("true", "false", "null"),
        Language.YAML to setOf("true", "false", "null", "yes", "no"),
    )

    /**
     * [\s\S] spans newlines, and \z lets an unterminated comment run to the end of the text.
     */
    private const val BLOCK_COMMENT = """/\*[\s\S]*?(?:\*/|\z)"""
    /**
     * An empty negative lookahead never matches, so a disabled group still exists and the group
     * numbers stay 1 to 4.
     */
    private const val NONE = "(?!)"

    // Groups: 1 comment, 2 string, 3 number, 4 word.
    private val patterns: Map<Language, Regex> = Language.entries.associateWith { language ->
        val comments = when (language) {
            Language.PYTHON, Language.YAML -> """#[^\n]*"""
            Language.SQL -> """--[^\n]*|$BLOCK_COMMENT"""
            Language.PHP -> """(?://|#)[^\n]*|$BLOCK_COMMENT"""
            Language.CSS -> BLOCK_COMMENT
            Language.HTML, Language.XML, Language.MARKDOWN -> """<!--[\s\S]*?(?:-->|\z)"""
            Language.JSON, Language.PLAINTEXT -> NONE
            else -> """//[^\n]*|$BLOCK_COMMENT"""
        }
        // Triple quotes are tried before single quotes, so `"""` is not read as an empty string
        // followed by a stray quote.
        val strings = when (language) {
            Language.MARKDOWN, Language.PLAINTEXT -> NONE
            Language.HTML, Language.XML -> """"[^"]*""""
            else -> """"{3}[\s\S]*?(?:"{3}|\z)|"(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*'"""
        }
        // \b keeps digits inside identifiers out, so in "x1" the word group takes the whole token;
        // "1.5e3f" matches in full as a number.
        val number = """\b(?:0[xX][0-9a-fA-F_]+|\d[\d_]*(?:\.\d+)?(?:[eE][+-]?\d+)?[fFlLuU]?)\b"""
        val word = if (language in keywords) """\b[A-Za-z_][A-Za-z0-9_]*\b""" else NONE
        Regex("($comments)|($strings)|($number)|($word)")
    }

    fun highlight(text: String, language: Language): AnnotatedString {
        val builder = AnnotatedString.Builder(text)
        val words = keywords[language].orEmpty()
        // findAll resumes after each match, so matches never overlap.
        for (match in patterns.getValue(language).findAll(text)) {
            // The first non-null group decides the colour; a word outside the keyword set is
            // skipped.
            val color = when {
                match.groups[1] != null -> SyntaxComment
                match.groups[2] != null -> SyntaxString
                match.groups[3] != null -> SyntaxNumber
                // SQL keywords are matched in any case.
                (if (language == Language.SQL) match.value.lowercase() else match.value) in words -> SyntaxKeyword
                else -> continue
            }
            // range.last is inclusive, so a match at 4..7 is styled from 4 up to, but not
            // including, 8.
            builder.addStyle(SpanStyle(color = color), match.range.first, match.range.last + 1)
        }
        return builder.toAnnotatedString()
    }
}
