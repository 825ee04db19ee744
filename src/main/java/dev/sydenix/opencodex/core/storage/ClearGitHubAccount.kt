/*
 * Removes eight keys from the MutablePreferences it extends, the token and seven profile fields,
 * so no stale username, avatar or counts from an earlier account remain stored.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Drops the GitHub token and the cached profile fields. */
private fun MutablePreferences.clearGitHubAccount() {
    remove(PreferencesManager.KEY_GITHUB_TOKEN)
    remove(PreferencesManager.KEY_GITHUB_USERNAME)
    remove(PreferencesManager.KEY_GITHUB_NAME)
    remove(PreferencesManager.KEY_GITHUB_AVATAR_URL)
    remove(PreferencesManager.KEY_GITHUB_BIO)
    remove(PreferencesManager.KEY_GITHUB_PUBLIC_REPOS)
    remove(PreferencesManager.KEY_GITHUB_FOLLOWERS)
    remove(PreferencesManager.KEY_GITHUB_EMAIL)
}
