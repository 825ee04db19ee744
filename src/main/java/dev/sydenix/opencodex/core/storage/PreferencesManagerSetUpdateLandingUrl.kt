/*
 * Saves the update landing URL and falls back to the default whenever the given value is blank.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.DEFAULT_UPDATE_LANDING_URL
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_UPDATE_LANDING_URL

internal fun MutablePreferences.setUpdateLandingUrl(cleaned: String) {
    // Whitespace-only text such as "  " also counts as blank. Any other value is stored as passed,
    // with no trimming.
    this[KEY_UPDATE_LANDING_URL] = if (cleaned.isBlank()) {
        DEFAULT_UPDATE_LANDING_URL
    } else {
        cleaned
    }
}
