package dev.sydenix.opencodex.ui

import androidx.compose.runtime.State

/**
 * Flip the dark theme preference to the opposite of the current state value.
 */
suspend fun toggleDarkTheme(
    viewModel: OpenCodexViewModel,
    darkTheme: State<Boolean>
) {
    // Reads the state once; the stored preference becomes its negation.
    viewModel.preferencesManager.setDarkTheme(!darkTheme.value)
}
