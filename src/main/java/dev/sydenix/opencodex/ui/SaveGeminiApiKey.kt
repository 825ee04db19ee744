/*
 * Passes the Gemini key to the preferences manager; call it from a coroutine.
 */
package dev.sydenix.opencodex.ui

suspend fun saveGeminiApiKey(viewModel: OpenCodexViewModel, key: String) {
    viewModel.preferencesManager.setGeminiApiKey(key)
}
