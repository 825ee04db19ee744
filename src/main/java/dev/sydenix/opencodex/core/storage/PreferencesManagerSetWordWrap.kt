/*
 * Stores the word wrap on/off flag as a Boolean entry in a preferences edit.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_WORD_WRAP

internal fun MutablePreferences.setWordWrap(enabled: Boolean) {
    this[KEY_WORD_WRAP] = enabled
}
