/*
 * Models a reusable code fragment that pairs a short prefix with a body text, a description and a
 * language tag, and ships a fixed built-in set in its companion object.
 */
package dev.sydenix.opencodex.domain.model

/**
 * An immutable value whose equality and copy come from the data class. language is a free String,
 * so values outside those in its comment are accepted without any check.
 */
data class CodeSnippet(
    val id: String,
    val prefix: String,
    val body: String,
    val description: String = "",
    val language: String = "ALL" // KOTLIN, PYTHON, JAVASCRIPT, HTML, ALL
) {
    companion object {
        /**
         * Holds eight entries with ids "1" through "8", unique within this list, and only the
         * try-catch entry is tagged ALL. Multi-line bodies use \n breaks with four-space indents,
         * and several bodies leave empty string literals or blank indented lines.
         */
        val DEFAULT_SNIPPETS = listOf(
            CodeSnippet(
                id = "1",
                prefix = "logd",
                body = "android.util.Log.d(\"TAG\", \"\")",
                description = "Android Debug Log",
                language = "KOTLIN"
            ),
            CodeSnippet(
                id = "2",
                prefix = "sout",
                body = "println(\"\")",
                description = "Print to standard output",
                language = "KOTLIN"
            ),
            CodeSnippet(
                id = "3",
                prefix = "psvm",
                body = "fun main() {\n    println(\"Hello\")\n}",
                description = "Main function declaration",
                language = "KOTLIN"
            ),
            CodeSnippet(
                id = "4",
                prefix = "fun",
                body = "fun functionName() {\n    \n}",
                description = "Function declaration",
                language = "KOTLIN"
            ),
            CodeSnippet(
                id = "5",
                prefix = "tryc",
                body = "try {\n    \n} catch (e: Exception) {\n    e.printStackTrace()\n}",
                description = "Try-catch block",
                language = "ALL"
            ),
            CodeSnippet(
                id = "6",
                prefix = "def",
                body = "def function_name():\n    pass",
                description = "Python function definition",
                language = "PYTHON"
            ),
            CodeSnippet(
                id = "7",
                prefix = "clg",
                body = "console.log(\"\");",
                description = "JavaScript Console Log",
                language = "JAVASCRIPT"
            ),
            CodeSnippet(
                id = "8",
                prefix = "html5",
                body = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n    <meta charset=\"UTF-8\">\n    <title>Document</title>\n</head>\n<body>\n    \n</body>\n</html>",
                description = "HTML5 Template",
                language = "HTML"
            )
        )
    }
}
