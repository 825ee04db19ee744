/*
 * Writes the pre-update backup timestamp string unchanged into its key inside a preferences edit.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_PRE_UPDATE_BACKUP_TIME

internal fun MutablePreferences.setPreUpdateBackupTime(timestamp: String) {
    this[KEY_PRE_UPDATE_BACKUP_TIME] = timestamp
}
