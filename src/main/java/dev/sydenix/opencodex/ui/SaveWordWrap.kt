package dev.sydenix.opencodex.ui

/**
 * Persist the word wrap preference.
 */
suspend fun saveWordWrap(viewModel: OpenCodexViewModel, wordWrap: Boolean) {
    // Passed through unchanged; the caller decides the new wrap state.
    viewModel.preferencesManager.setWordWrap(wordWrap)
}
