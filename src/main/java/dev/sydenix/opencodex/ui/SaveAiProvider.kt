package dev.sydenix.opencodex.ui

/**
 * Persist the AI provider preference.
 */
suspend fun saveAiProvider(viewModel: OpenCodexViewModel, provider: String) {
    // The provider string is stored as given, without validation here.
    viewModel.preferencesManager.setAiProvider(provider)
}
