package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the selected AI provider. */
private fun MutablePreferences.setAiProvider(provider: String) {
    // Not validated here; setAiModel falls back when the stored name is unknown.
    this[PreferencesManager.KEY_AI_PROVIDER] = provider
}
