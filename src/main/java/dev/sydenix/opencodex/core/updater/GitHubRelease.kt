/*
 * Holds a release's tag, name, changelog and links, whether it is newer than currentVersion, and a
 * nullable APK URL.
 */
package dev.sydenix.opencodex.core.updater

data class GitHubRelease(
    val tagName: String,
    val name: String,
    val changelogBody: String,
    val publishedAt: String,
    val htmlUrl: String,
    val apkDownloadUrl: String?,
    val isUpdateAvailable: Boolean,
    val currentVersion: String,
    val remoteVersionCode: Int = 0,
    val apkSizeLabel: String = ""
)
