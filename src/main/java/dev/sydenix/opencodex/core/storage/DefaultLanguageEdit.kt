/*
 * Stores the language string given at construction under the default language key, with no
 * trimming or check.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class DefaultLanguageEdit(
    private val lang: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_DEFAULT_LANG] = lang
    }
}
