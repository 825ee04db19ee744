/*
 * Trims a plain token string and stores it in the preferences as the GitHub token.
 */
package dev.sydenix.opencodex.ui.editor

import dev.sydenix.opencodex.core.storage.PreferencesManager

suspend fun saveGithubTokenInput(
    preferencesManager: PreferencesManager,
    token: String,
) {
    preferencesManager.setGithubToken(token.trim())
}
