/*
 * Saves the git commit signing settings: an on or off flag plus author name, email and key id.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class GitSigningConfigEdit(
    private val enabled: Boolean,
    private val authorName: String,
    private val authorEmail: String,
    private val signingKeyId: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // The flag is written even when false, and disabling signing leaves the trimmed text
        // fields below in place rather than clearing them.
        prefs[PreferencesManager.KEY_GIT_SIGNING_ENABLED] = enabled
        prefs[PreferencesManager.KEY_GIT_AUTHOR_NAME] = authorName.trim()
        prefs[PreferencesManager.KEY_GIT_AUTHOR_EMAIL] = authorEmail.trim()
        prefs[PreferencesManager.KEY_GIT_SIGNING_KEY_ID] = signingKeyId.trim()
    }
}
