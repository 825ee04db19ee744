/*
 * Downloads a GitHub repository's zip archive through the API and unpacks it into targetDir,
 * returning how many files were written. The request is built with an optional bearer token, run
 * on the service's client, and its body is streamed straight into a ZipInputStream. The archive's
 * top-level folder is stripped so the contents land directly in targetDir. Any exception,
 * including a non-success HTTP status, is returned as Result.failure.
 */
package dev.sydenix.opencodex.data.github

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import okhttp3.Request

internal suspend fun GitHubService.downloadAndExtractRepositoryBody(
    owner: String,
    repo: String,
    branchOrRef: String?,
    customToken: String?,
    targetDir: File
): Result<Int> = try {
    // A non-blank customToken wins; otherwise the first stored token is used, and a blank one
    // means the request is sent without Authorization.
    val token = customToken?.takeIf { it.isNotBlank() } ?: preferencesManager.githubTokenFlow.first().takeIf { it.isNotBlank() }

    // A null or whitespace-only ref falls back to the zipball URL with no ref.
    val ref = branchOrRef?.trim()?.takeIf { it.isNotEmpty() }
    val url = if (ref != null) {
        "https://api.github.com/repos/$owner/$repo/zipball/$ref"
    } else {
        "https://api.github.com/repos/$owner/$repo/zipball"
    }

    val request = Request.Builder()
        .url(url)
        .header("Accept", "application/vnd.github.v3+json")
        .header("User-Agent", "OpenCodex-Android-IDE")
        .apply {
            if (!token.isNullOrBlank()) {
                header("Authorization", "Bearer $token")
            }
        }
        .build()

    targetDir.mkdirs()
    client.newCall(request).execute().use { res ->
        if (!res.isSuccessful) {
            throw Exception("Failed to download repository: HTTP ${res.code} (${res.message})")
        }
        val body = res.body ?: throw Exception("Empty response body from GitHub.")
        val bytes = body.byteStream()

        val zipInputStream = ZipInputStream(bytes)
        var count = 0
        try {
            var zipEntry: ZipEntry? = zipInputStream.nextEntry
            var rootPrefix: String? = null
            while (zipEntry != null) {
                val name = zipEntry.name

                // Setup rootPrefix on first entry that contains "/"
                if (rootPrefix == null && name.contains("/")) {
                    // For example, "a/b/c.txt" sets the prefix to "a/", so it becomes "b/c.txt";
                    // any earlier entries without a slash keep their full names.
                    rootPrefix = name.substringBefore("/") + "/"
                }

                val cleanName = if (rootPrefix != null && name.startsWith(rootPrefix)) {
                    name.removePrefix(rootPrefix)
                } else {
                    name
                }

                // The root folder entry strips to an empty name and is skipped.
                if (cleanName.isNotEmpty()) {
                    val destFile = File(targetDir, cleanName)
                    // Entries that would resolve outside the target directory are skipped
                    val insideTarget = destFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)
                    if (insideTarget) {
                        if (zipEntry.isDirectory) {
                            destFile.mkdirs()
                        } else {
                            destFile.parentFile?.mkdirs()
                            // copyTo reads only the current entry's bytes and overwrites any
                            // existing file.
                            FileOutputStream(destFile).use { fos ->
                                zipInputStream.copyTo(fos)
                            }
                            // Only files are counted, not directories.
                            count++
                        }
                    }
                }
                zipInputStream.closeEntry()
                zipEntry = zipInputStream.nextEntry
            }
        } finally {
            zipInputStream.close()
        }
        Result.success(count)
    }
} catch (e: Exception) {
    Result.failure(e)
}
