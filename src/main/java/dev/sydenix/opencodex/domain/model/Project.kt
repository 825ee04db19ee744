/*
 * Describes one project: where its files live, when it last changed, its file count and any Drive
 * link.
 */
package dev.sydenix.opencodex.domain.model

import java.io.File

data class Project(
    val id: String,
    val name: String,
    val rootPath: String,
    val lastModified: Long,
    val driveFolderId: String? = null,
    val isSyncedWithDrive: Boolean = false,
    val fileCount: Int = 0
) {
    /**
     * Creates a new File from rootPath on every read.
     */
    val rootDir: File get() = File(rootPath)
}
