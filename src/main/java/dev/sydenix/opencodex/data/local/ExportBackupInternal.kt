/*
 * Writes a backup zip straight into the given file and returns that file, or the caught exception
 * as a failure.
 */
package dev.sydenix.opencodex.data.local

import java.io.File
import java.io.FileOutputStream

internal suspend fun WorkspaceBackupManager.exportBackupInternal(
    backupFile: File,
    note: String
): Result<File> = try {
    // The stream is closed by use even when writeBackupZip throws.
    FileOutputStream(backupFile).use { rawOut ->
        writeBackupZip(rawOut, note)
    }
    Result.success(backupFile)
} catch (e: Exception) {
    Result.failure(e)
}
