/*
 * Writes the given string unchanged, with no trimming, into the GitHub token entry of a DataStore
 * preferences edit.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_GITHUB_TOKEN

internal fun MutablePreferences.setGithubToken(encrypted: String) {
    this[KEY_GITHUB_TOKEN] = encrypted
}
