package dev.sydenix.opencodex.data.local

import dev.sydenix.opencodex.domain.model.Project
import java.io.File

/**
 * Pairs the imported Project with the files that the import brought in.
 */
data class SafImportResult(
    val project: Project,
    val importedFiles: List<File>
)
