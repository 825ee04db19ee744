/*
 * Stores the given auto-indent flag through the view model's preferences manager.
 */
package dev.sydenix.opencodex.ui

/**
 * Persist the auto-indent preference.
 */
suspend fun saveAutoIndent(viewModel: OpenCodexViewModel, autoIndent: Boolean) {
    viewModel.preferencesManager.setAutoIndent(autoIndent)
}
