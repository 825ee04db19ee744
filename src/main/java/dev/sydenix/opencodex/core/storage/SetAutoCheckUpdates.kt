/*
 * Overwrites any earlier value; false is stored explicitly rather than the key being removed.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the auto-update-check opt-in. */
private fun MutablePreferences.setAutoCheckUpdates(enabled: Boolean) {
    this[PreferencesManager.KEY_AUTO_CHECK_UPDATES] = enabled
}
