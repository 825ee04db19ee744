/*
 * Resolves a file's language from its name. fromFileName takes the text after the last dot and
 * passes it to fromExtension, which matches it against each entry's extensions and falls back to
 * PLAINTEXT. Each entry also carries an id, a display name and a default file name.
 */
package dev.sydenix.opencodex.core.syntax

/**
 * Maps file extensions to language identifiers.
 */

enum class Language(
    val id: String,
    val displayName: String,
    val extensions: List<String>,
    val defaultFileName: String
) {
    KOTLIN("kotlin", "Kotlin", listOf("kt", "kts"), "Main.kt"),
    JAVA("java", "Java", listOf("java"), "Main.java"),
    PYTHON("python", "Python", listOf("py"), "main.py"),
    JAVASCRIPT("javascript", "JavaScript", listOf("js", "mjs", "cjs"), "index.js"),
    TYPESCRIPT("typescript", "TypeScript", listOf("ts", "tsx"), "index.ts"),
    HTML("html", "HTML", listOf("html", "htm"), "index.html"),
    CSS("css", "CSS", listOf("css", "scss", "sass"), "style.css"),
    JSON("json", "JSON", listOf("json"), "data.json"),
    XML("xml", "XML", listOf("xml", "svg"), "config.xml"),
    PHP("php", "PHP", listOf("php"), "index.php"),
    SQL("sql", "SQL", listOf("sql"), "schema.sql"),
    MARKDOWN("markdown", "Markdown", listOf("md", "markdown"), "README.md"),
    GRADLE("gradle", "Gradle", listOf("gradle", "gradle.kts"), "build.gradle.kts"),
    YAML("yaml", "YAML", listOf("yaml", "yml"), "config.yaml"),
    PLAINTEXT("plaintext", "Plain Text", listOf("txt", "log", "conf", "env"), "notes.txt");

    companion object {
        fun fromExtension(ext: String): Language {
            // Case and leading dots are ignored, so ".KT" becomes "kt".
            val normalized = ext.lowercase().trimStart('.')
            // Entries are searched in declaration order, so the first entry listing the extension
            // wins.
            return entries.firstOrNull { normalized in it.extensions } ?: PLAINTEXT
        }

        fun fromFileName(fileName: String): Language {
            // For "build.gradle.kts" this yields "kts", so KOTLIN is returned rather than GRADLE.
            val ext = fileName.substringAfterLast('.', "")
            // Reached when the name has no dot or ends with one; every branch returns PLAINTEXT.
            if (ext.isEmpty()) {
                return when (fileName.lowercase()) {
                    "dockerfile" -> PLAINTEXT
                    ".gitignore" -> PLAINTEXT
                    ".env" -> PLAINTEXT
                    else -> PLAINTEXT
                }
            }
            return fromExtension(ext)
        }
    }
}
