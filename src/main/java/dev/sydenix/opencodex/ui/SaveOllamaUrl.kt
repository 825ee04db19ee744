/*
 * Passes the URL to the preferences manager unchanged; call it from a coroutine.
 */
package dev.sydenix.opencodex.ui

suspend fun saveOllamaUrl(viewModel: OpenCodexViewModel, url: String) {
    viewModel.preferencesManager.setOllamaUrl(url)
}
