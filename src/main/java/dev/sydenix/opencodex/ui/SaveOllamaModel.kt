/*
 * Passes the model name to the preferences manager; call it from a coroutine.
 */
package dev.sydenix.opencodex.ui

suspend fun saveOllamaModel(viewModel: OpenCodexViewModel, model: String) {
    viewModel.preferencesManager.setOllamaModel(model)
}
