/*
 * Trims leading and trailing whitespace from the URL before writing it to the Ollama URL key.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_OLLAMA_URL

internal fun MutablePreferences.setOllamaUrl(url: String) {
    this[KEY_OLLAMA_URL] = url.trim()
}
