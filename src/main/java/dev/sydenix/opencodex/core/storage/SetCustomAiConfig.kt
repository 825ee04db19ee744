package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the custom AI endpoint URL, the encrypted key and the trimmed model. */
private fun MutablePreferences.setCustomAiConfig(cleanUrl: String, encryptedKey: String, model: String) {
    this[PreferencesManager.KEY_CUSTOM_AI_URL] = cleanUrl
    // The key arrives already encrypted; URL and key are stored as passed, only the model is
    // trimmed.
    this[PreferencesManager.KEY_CUSTOM_AI_KEY] = encryptedKey
    this[PreferencesManager.KEY_CUSTOM_AI_MODEL] = model.trim()
}
