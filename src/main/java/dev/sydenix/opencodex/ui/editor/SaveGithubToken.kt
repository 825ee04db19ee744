/*
 * Stores the GitHub token held in a text-field state, with surrounding whitespace trimmed, in the
 * preferences.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.runtime.MutableState
import dev.sydenix.opencodex.core.storage.PreferencesManager

suspend fun saveGithubToken(
    preferencesManager: PreferencesManager,
    tokenInput: MutableState<String>,
) {
    preferencesManager.setGithubToken(tokenInput.value.trim())
}
