/*
 * Stores the integer version code under its own key, separate from the version string, during a
 * preferences edit.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_LAST_KNOWN_VERSION_CODE

internal fun MutablePreferences.setLastKnownVersionCode(versionCode: Int) {
    this[KEY_LAST_KNOWN_VERSION_CODE] = versionCode
}
