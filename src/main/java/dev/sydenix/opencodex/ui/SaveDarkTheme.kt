package dev.sydenix.opencodex.ui

/**
 * Persist the given dark theme value (not a toggle).
 */
suspend fun saveDarkTheme(viewModel: OpenCodexViewModel, darkTheme: Boolean) {
    // Stores the value as given, unlike toggleDarkTheme, which negates it.
    viewModel.preferencesManager.setDarkTheme(darkTheme)
}
