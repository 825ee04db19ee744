/*
 * Saves the GitHub username and an already encrypted token in one edit.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class GitHubCredentialsEdit(
    private val username: String,
    private val encrypted: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Only the username is trimmed, and the encrypted token string is stored exactly as given.
        prefs[PreferencesManager.KEY_GITHUB_USERNAME] = username.trim()
        prefs[PreferencesManager.KEY_GITHUB_TOKEN] = encrypted
    }
}
