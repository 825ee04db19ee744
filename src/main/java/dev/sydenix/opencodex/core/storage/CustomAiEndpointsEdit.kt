package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint

/**
 * Stores the endpoint list and the active id. The active endpoint's URL, model and
 * encrypted first API key go to their own keys, which are cleared when none is active.
 */
internal class CustomAiEndpointsEdit(
    private val encrypted: String,
    private val resolvedActive: String,
    private val activeEp: CustomAiEndpoint?,
    private val manager: PreferencesManager,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // The list arrives already in its stored form and is written unchanged.
        prefs[PreferencesManager.KEY_CUSTOM_AI_ENDPOINTS_JSON] = encrypted
        prefs[PreferencesManager.KEY_ACTIVE_CUSTOM_AI_ID] = resolvedActive
        if (activeEp != null) {
            prefs[PreferencesManager.KEY_CUSTOM_AI_URL] = activeEp.url
            prefs[PreferencesManager.KEY_CUSTOM_AI_MODEL] = activeEp.model
            // Only the first API key is mirrored, encrypted; an endpoint with no keys stores an
            // empty string.
            prefs[PreferencesManager.KEY_CUSTOM_AI_KEY] =
                activeEp.apiKeys.firstOrNull()?.let { manager.keystoreHelper.encrypt(it) } ?: ""
        } else {
            // Blanked rather than removed, so values from a previously active endpoint never
            // remain.
            prefs[PreferencesManager.KEY_CUSTOM_AI_URL] = ""
            prefs[PreferencesManager.KEY_CUSTOM_AI_MODEL] = ""
            prefs[PreferencesManager.KEY_CUSTOM_AI_KEY] = ""
        }
    }
}
