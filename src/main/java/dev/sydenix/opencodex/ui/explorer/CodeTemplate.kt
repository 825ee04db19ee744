/*
 * Defines the starter templates for new files, each pairing a display label, a suggested file name
 * and the initial text body.
 */
package dev.sydenix.opencodex.ui.explorer

/**
 * The three values are fixed per constant, and content holds the whole file body, with newlines
 * and quotes written as escapes.
 */
enum class CodeTemplate(val displayName: String, val defaultFileName: String, val content: String) {
    BLANK("Blank", "file.txt", ""),
    KOTLIN("Kotlin", "Main.kt", "package com.example\n\nfun main() {\n    println(\"Hello from OpenCodex!\")\n}"),
    JAVA("Java", "Main.java", "package com.example;\n\npublic class Main {\n    public static void main(String[] args) {\n        System.out.println(\"Hello from OpenCodex!\");\n    }\n}"),
    PYTHON("Python", "main.py", "def main():\n    print(\"Hello from OpenCodex!\")\n\nif __name__ == \"__main__\":\n    main()"),
    JAVASCRIPT("JavaScript", "index.js", "function main() {\n    console.log(\"Hello from OpenCodex!\");\n}\n\nmain();"),
    /**
     * trimIndent drops the raw string's blank first and last lines and strips the shared
     * four-space margin, so the text begins with the doctype at column zero while nested tags keep
     * their relative indent.
     */
    HTML(
        "HTML5", "index.html", """
    <!DOCTYPE html>
    <html lang="en">
    <head>
        <meta charset="UTF-8">
        <meta name="viewport" content="width=device-width, initial-scale=1.0">
        <title>OpenCodex Project</title>
    </head>
    <body>
        <h1>Hello from OpenCodex</h1>
    </body>
    </html>
""".trimIndent()
    ),
    MARKDOWN("Markdown", "README.md", "# Project Documentation\nCreated with OpenCodex mobile IDE."),
    JSON("JSON", "config.json", "{\n  \"name\": \"OpenCodex-Project\",\n  \"version\": \"1.0.0\"\n}")
}
