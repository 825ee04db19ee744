/*
 * Sets the stored dark theme flag to the boolean given at construction, replacing any earlier
 * value.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class DarkThemeEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_DARK_THEME] = enabled
    }
}
