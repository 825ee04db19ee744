/*
 * Writes the editor font size float exactly as given, so zero or negative sizes are stored too.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class EditorFontSizeEdit(
    private val size: Float,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_EDITOR_FONT_SIZE] = size
    }
}
