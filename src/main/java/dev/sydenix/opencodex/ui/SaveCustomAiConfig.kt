/*
 * Hands URL, key and model to one preferences-manager setter; suspends, so call from a coroutine.
 */
package dev.sydenix.opencodex.ui

suspend fun saveCustomAiConfig(viewModel: OpenCodexViewModel, url: String, key: String, model: String) {
    viewModel.preferencesManager.setCustomAiConfig(url, key, model)
}
