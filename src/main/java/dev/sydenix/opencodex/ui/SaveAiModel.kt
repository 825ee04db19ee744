package dev.sydenix.opencodex.ui

/**
 * Persist the AI model preference.
 */
suspend fun saveAiModel(viewModel: OpenCodexViewModel, model: String) {
    // The model string is stored as given, without validation here.
    viewModel.preferencesManager.setAiModel(model)
}
