/*
 * Caches GitHub profile fields in one preferences edit, storing each text field trimmed.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class GitHubProfileEdit(
    private val username: String,
    private val name: String,
    private val avatarUrl: String,
    private val bio: String,
    private val publicRepos: Int,
    private val followers: Int,
    private val email: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // This writes the same username key as the credentials edit, so it overwrites the username
        // saved there.
        prefs[PreferencesManager.KEY_GITHUB_USERNAME] = username.trim()
        prefs[PreferencesManager.KEY_GITHUB_NAME] = name.trim()
        prefs[PreferencesManager.KEY_GITHUB_AVATAR_URL] = avatarUrl.trim()
        prefs[PreferencesManager.KEY_GITHUB_BIO] = bio.trim()
        // The counts are stored as decimal strings, so 42 becomes "42" and readers must parse them
        // back.
        prefs[PreferencesManager.KEY_GITHUB_PUBLIC_REPOS] = publicRepos.toString()
        prefs[PreferencesManager.KEY_GITHUB_FOLLOWERS] = followers.toString()
        prefs[PreferencesManager.KEY_GITHUB_EMAIL] = email.trim()
    }
}
