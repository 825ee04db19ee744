/*
 * Records or clears the dismissed update tag in the given preferences.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class DismissedUpdateTagEdit(
    private val tag: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // A null tag removes the key entirely instead of storing an empty value.
        if (tag != null) prefs[PreferencesManager.KEY_DISMISSED_UPDATE_TAG] = tag
        else prefs.remove(PreferencesManager.KEY_DISMISSED_UPDATE_TAG)
    }
}
