/*
 * Records the version string as given under the last known version key of a preferences edit.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_LAST_KNOWN_VERSION

internal fun MutablePreferences.setLastKnownVersion(version: String) {
    this[KEY_LAST_KNOWN_VERSION] = version
}
