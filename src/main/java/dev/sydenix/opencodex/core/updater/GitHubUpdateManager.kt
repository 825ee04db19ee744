package dev.sydenix.opencodex.core.updater

import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.sydenix.opencodex.core.storage.PreferencesManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the newest release, shaped as GitHub's releases API gives it, from the update landing
 * page, or from the update repository's releases on GitHub when no landing page is set, and
 * compares its version and build with the running ones.
 */
class GitHubUpdateManager(private val preferencesManager: PreferencesManager) {
    private val client = OkHttpClient()
    private val buildNumber = Regex("""(?i)(?:build|versionCode)\s*[:=]?\s*(\d+)""")

    suspend fun checkForUpdates(
        currentVersion: String,
        landingPageUrl: String?,
        currentVersionCode: Int
    ): Result<GitHubRelease> = withContext(Dispatchers.IO) {
        try {
            // A null or blank URL means the stored landing page.
            val landing = landingPageUrl?.takeIf { it.isNotBlank() } ?: preferencesManager.updateLandingUrlFlow.first()
            val repo = preferencesManager.updateRepoFlow.first().trim()
            if (landing.isBlank() && repo.isBlank()) {
                return@withContext Result.failure(IllegalStateException("No update landing page or repository is set."))
            }
            val url = landing.ifBlank { "https://api.github.com/repos/$repo/releases/latest" }
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .build()
            val json = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("HTTP ${response.code} from $url"))
                }
                JSONObject(response.body?.string().orEmpty())
            }
            fun text(key: String) = if (json.isNull(key)) "" else json.optString(key)

            val tag = text("tag_name")
            val assets = json.optJSONArray("assets")
            val apk = (0 until (assets?.length() ?: 0)).map { assets!!.getJSONObject(it) }
                .firstOrNull { it.optString("name").endsWith(".apk", ignoreCase = true) }
            val changelog = text("body")
            // The build number comes from a version_code field, else from "build N" in the notes.
            val remoteCode = json.optInt("version_code", 0).takeIf { it > 0 }
                ?: buildNumber.find(changelog)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val versionOrder = compareVersions(tag, currentVersion)
            val apkSize = apk?.optLong("size", 0L) ?: 0L
            Result.success(
                GitHubRelease(
                    tagName = tag,
                    name = text("name").ifBlank { tag },
                    changelogBody = changelog,
                    publishedAt = text("published_at"),
                    htmlUrl = text("html_url"),
                    apkDownloadUrl = apk?.optString("browser_download_url")?.takeIf { it.isNotBlank() },
                    isUpdateAvailable = versionOrder > 0 || (versionOrder == 0 && remoteCode > currentVersionCode),
                    currentVersion = currentVersion,
                    remoteVersionCode = remoteCode,
                    apkSizeLabel = if (apkSize > 0) String.format(Locale.US, "%.1f MB", apkSize / 1_048_576.0) else ""
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Compares "v1.2.3"-style versions part by part; missing or non-numeric parts count as 0. */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.trimStart('v', 'V').split('.', '-').map { it.toIntOrNull() ?: 0 }
        val pb = b.trimStart('v', 'V').split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** Opens the download in the browser; false when nothing can handle it. */
    fun launchUpdateDownload(context: Context, downloadUrl: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }
}
