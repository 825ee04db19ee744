/*
 * Stores the Ollama model name with surrounding whitespace trimmed, so "  llama  " is saved as
 * "llama".
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_OLLAMA_MODEL

internal fun MutablePreferences.setOllamaModel(model: String) {
    this[KEY_OLLAMA_MODEL] = model.trim()
}
