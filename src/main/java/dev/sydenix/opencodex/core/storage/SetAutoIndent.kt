/*
 * Writes the toggle straight into the preferences edit, replacing whatever value was there.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the auto-indent toggle. */
private fun MutablePreferences.setAutoIndent(enabled: Boolean) {
    this[PreferencesManager.KEY_AUTO_INDENT] = enabled
}
