/*
 * Saves the timestamp string untouched under the last update check key during a preferences edit.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_LAST_UPDATE_CHECK

internal fun MutablePreferences.setLastUpdateCheck(timestamp: String) {
    this[KEY_LAST_UPDATE_CHECK] = timestamp
}
