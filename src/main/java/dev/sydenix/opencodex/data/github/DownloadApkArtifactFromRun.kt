/*
 * Finds the artifact of a GitHub Actions workflow run and saves the first .apk inside it to a
 * given file. It resolves a token, fetches the run's artifact list and picks one archive URL, then
 * streams that zip entry by entry until it finds an .apk. HTTP errors and JSON or I/O exceptions
 * come back as Result.failure instead of being thrown.
 */
package dev.sydenix.opencodex.data.github

import java.io.FileOutputStream

import kotlinx.coroutines.flow.first

import okhttp3.Request

// ---------- Internal helpers for APK artifact discovery ----------

private suspend fun GitHubService.downloadApkArtifactFromRun(
    customToken: String?,
    owner: String,
    repoName: String,
    runId: Long,
    destinationApk: java.io.File
): Result<java.io.File> {
    return try {
        // A non-blank custom token wins; otherwise only the first value emitted by the stored
        // token flow is used, and a blank value counts as absent.
        val token = customToken?.takeIf { it.isNotBlank() }
            ?: preferencesManager.githubTokenFlow.first().takeIf { it.isNotBlank() }
        if (token.isNullOrBlank()) {
            // Artifact endpoints need authentication, so with no token the call stops here before
            // any request is made.
            return Result.failure(IllegalArgumentException("GitHub PAT required to download build artifacts."))
        }

        val artifactsUrl = "https://api.github.com/repos/$owner/$repoName/actions/runs/$runId/artifacts"
        val listReq = Request.Builder()
            .url(artifactsUrl)
            .header("Accept", "application/vnd.github.v3+json")
            .header("Authorization", "Bearer $token")
            .header("User-Agent", "OpenCodex-Android-IDE")
            .get()
            .build()

        var downloadUrl: String? = null
        // A return inside use leaves the whole function, and use still closes the response.
        client.newCall(listReq).execute().use { resp ->
            if (!resp.isSuccessful) {
                return Result.failure(Exception("Failed listing artifacts (HTTP ${resp.code})"))
            }
            // A missing body parses as an empty object, which yields no artifacts and ends in the
            // failure below.
            val json = org.json.JSONObject(resp.body?.string() ?: "{}")
            val artifacts = json.optJSONArray("artifacts")
            if (artifacts != null) {
                // Prefer artifacts that look like APK bundles
                for (i in 0 until artifacts.length()) {
                    val a = artifacts.getJSONObject(i)
                    val name = a.optString("name", "")
                    if (a.optString("archive_download_url", "").isNotBlank()) {
                        // The first artifact with a download URL is kept as a fallback, and every
                        // later one whose name contains apk replaces it, so the last apk-named
                        // artifact wins: logs, app-apk, debug-apk picks debug-apk, while logs,
                        // reports picks logs.
                        if (downloadUrl == null || name.contains("apk", ignoreCase = true)) {
                            downloadUrl = a.optString("archive_download_url", "")
                        }
                    }
                }
            }
        }

        val archiveUrl = downloadUrl ?: return Result.failure(Exception("No APK artifact found on workflow run #$runId."))

        val dlReq = Request.Builder()
            .url(archiveUrl)
            .header("Accept", "application/vnd.github.v3+json")
            .header("Authorization", "Bearer $token")
            .header("User-Agent", "OpenCodex-Android-IDE")
            .get()
            .build()

        client.newCall(dlReq).execute().use { zipResp ->
            if (!zipResp.isSuccessful) {
                return Result.failure(Exception("Artifact download failed (HTTP ${zipResp.code})"))
            }
            val body = zipResp.body ?: return Result.failure(Exception("Empty artifact archive."))
            destinationApk.parentFile?.mkdirs()

            var extractedApkPath: String? = null
            // The archive is read as a stream and never saved whole, so only the .apk entry
            // reaches disk.
            java.util.zip.ZipInputStream(body.byteStream()).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val name = entry.name
                    if (!entry.isDirectory && name.endsWith(".apk", ignoreCase = true)) {
                        // copyTo reads only the current entry's bytes and overwrites any existing
                        // destination file.
                        FileOutputStream(destinationApk).use { out -> zis.copyTo(out) }
                        extractedApkPath = destinationApk.absolutePath
                        // Only the first APK entry is extracted
                        break
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }

            // Catches both an archive with no .apk entry and one whose entry produced an empty
            // file.
            if (extractedApkPath == null || !destinationApk.exists() || destinationApk.length() <= 0L) {
                return Result.failure(Exception("Artifact archive did not contain any .apk binary."))
            }
            Result.success(destinationApk)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
