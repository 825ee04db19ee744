/*
 * Writes the update repository string with surrounding whitespace trimmed into its preferences
 * key.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_UPDATE_REPO

internal fun MutablePreferences.setUpdateRepo(repo: String) {
    this[KEY_UPDATE_REPO] = repo.trim()
}
