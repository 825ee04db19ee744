/*
 * Builds a text snapshot of a project directory for use as prompt context. A recursive walk draws
 * an ASCII tree and, in the same pass, collects files whose extensions mark them as code. The
 * collected files are reordered so that known configuration names come first, then read under a
 * per-file cap and an overall character budget. The tree, the file count, the file snippets and a
 * combined markdown prompt are returned together in a RepoContext. All file work runs on the IO
 * dispatcher.
 */
package dev.sydenix.opencodex.data.ai

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RepoContextBuilder {

    /**
     * A file is indexed only if its lowercased extension is in this set.
     */
    private val CODE_EXTENSIONS = setOf(
        "kt", "java", "py", "js", "ts", "tsx", "jsx", "html", "css", "scss",
        "json", "xml", "md", "sql", "php", "gradle", "kts", "yaml", "yml",
        "txt", "properties", "sh", "bash", "c", "cpp", "h", "hpp", "rb", "go", "rs", "toml"
    )

    private val IGNORED_DIRS = setOf(
        ".git", "build", ".gradle", ".idea", "node_modules", "dist", "out", "target", 
        ".cxx", ".externalNativeBuild", "captures", "caches"
    )

    /**
     * Files whose exact name appears here are read before all others.
     */
    private val ARCHITECTURE_FILE_NAMES = setOf(
        "build.gradle.kts", "build.gradle", "settings.gradle.kts", "settings.gradle",
        "gradle.properties", "AndroidManifest.xml", "opencodex-android-apk.yml",
        "package.json", "requirements.txt", "pom.xml", "Cargo.toml",
        "README.md", "index.html", "schema.sql", "Makefile", "Dockerfile"
    )

    suspend fun build(
        projectDir: File,
        maxFileCount: Int = 35,
        maxContextChars: Int = 90000
    ): RepoContext = withContext(Dispatchers.IO) {
        // A missing path or a plain file yields a placeholder with zero files instead of an
        // exception.
        if (!projectDir.exists() || !projectDir.isDirectory) {
            return@withContext RepoContext("(Empty project directory)", 0, "", "")
        }

        val allFiles = mutableListOf<File>()
        val treeBuilder = StringBuilder()
        treeBuilder.append("${projectDir.name}/\n")

        // One pass fills both the tree text and allFiles, so allFiles follows tree order:
        // directories before files, names sorted case-insensitively.
        traverse(projectDir, treeBuilder, allFiles, "", depth = 0)

        // Architecture/configuration files first, the rest keep traversal order
        val priorityFiles = mutableListOf<File>()
        val regularFiles = mutableListOf<File>()
        for (file in allFiles) {
            if (ARCHITECTURE_FILE_NAMES.contains(file.name)) {
                priorityFiles.add(file)
            } else {
                regularFiles.add(file)
            }
        }

        // With the defaults, 3 priority files and 50 regular ones give the 3 priority files
        // followed by the first 32 regular ones.
        val includedFiles = (priorityFiles + regularFiles).take(maxFileCount)
        var remainingBudget = maxContextChars
        val filesSummaryBuilder = StringBuilder()

        for (file in includedFiles) {
            val relPath = file.relativeTo(projectDir).path
            try {
                val content = file.readText(Charsets.UTF_8)

                // Limit each file to 12000 characters and to the remaining budget
                val snippetLength = content.length.coerceAtMost(remainingBudget.coerceAtMost(12000))
                if (snippetLength > 0) {
                    val snippet = content.take(snippetLength)
                    filesSummaryBuilder.append("\n--- FILE: `$relPath` ---\n")
                    filesSummaryBuilder.append(snippet)
                    if (content.length > snippetLength) {
                        filesSummaryBuilder.append("\n// ... [truncated for budget: ${content.length - snippetLength} characters remaining] ...\n")
                    }
                    // Only snippet characters are charged, so headers and truncation notes are
                    // added on top of maxContextChars.
                    remainingBudget -= snippet.length
                }

                // Stop adding files once the context budget is nearly exhausted
                if (remainingBudget <= 500) break
            } catch (_: Exception) {
                // Skip unreadable files
            }
        }

        val prompt = buildString {
            append("### PROJECT REPOSITORY: ${projectDir.name}\n\n")
            append("#### DIRECTORY TREE STRUCTURE:\n")
            append("```text\n")
            append(treeBuilder.toString().trim())
            append("\n```\n\n")
            // The first count covers every selected file, including any skipped by a read error or
            // left out by the early break.
            append("#### INDEXED REPOSITORY SOURCE FILES (${includedFiles.size} of ${allFiles.size} code files):\n")
            append(filesSummaryBuilder.toString())
        }

        RepoContext(
            fileTreeString = treeBuilder.toString(),
            totalFiles = allFiles.size,
            keyFilesSummary = filesSummaryBuilder.toString(),
            formattedPromptContext = prompt
        )
    }

    private fun traverse(
        dir: File,
        treeBuilder: StringBuilder,
        allFiles: MutableList<File>,
        indent: String,
        depth: Int
    ) {
        // The root is depth 0, so a directory found at depth 6 still shows its own entries, but
        // its subdirectories appear by name only.
        if (depth > 6) return // Limit recursion depth
        
        // A null listing, such as from an unreadable directory, is treated as empty.
        val children = dir.listFiles() ?: return
        // Hidden names are dropped except .gitignore and .github, and the ignore list is matched
        // by name against files as well as directories.
        val filteredChildren = children
            .filter { !it.name.startsWith(".") || it.name == ".gitignore" || it.name == ".github" }
            .filter { it.name !in IGNORED_DIRS }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))

        for ((index, child) in filteredChildren.withIndex()) {
            val isLast = index == filteredChildren.size - 1
            val connector = if (isLast) "└── " else "├── "
            // Children of the last entry get blank padding, while the others keep a vertical bar
            // so the parent's branch continues.
            val childIndent = indent + if (isLast) "    " else "│   "

            if (child.isDirectory) {
                treeBuilder.append("$indent$connector${child.name}/\n")
                traverse(child, treeBuilder, allFiles, childIndent, depth + 1)
            } else {
                treeBuilder.append("$indent$connector${child.name}\n")
                val ext = child.extension.lowercase()
                if (ext in CODE_EXTENSIONS) {
                    allFiles.add(child)
                }
            }
        }
    }
}
