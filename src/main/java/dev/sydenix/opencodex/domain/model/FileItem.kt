package dev.sydenix.opencodex.domain.model

import dev.sydenix.opencodex.core.syntax.Language
import java.io.File

/**
 * file and language are recomputed on every access from path and name, so a copy with a new path
 * or name stays consistent.
 */
data class FileItem(
    val id: String,
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val children: List<FileItem> = emptyList(),
    val isExpanded: Boolean = false,
    val extension: String = "",
    val size: Long = 0,
    val lastModified: Long = 0L
) {
    /** Resolve the Java File for filesystem operations. */
    val file: File get() = File(path)

    /** Detect the syntax-highlight language from the file name. */
    val language: Language get() = Language.fromFileName(name)
}
