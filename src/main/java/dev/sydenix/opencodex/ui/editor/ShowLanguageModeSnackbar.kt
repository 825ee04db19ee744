/*
 * Announces the chosen language by its display name in a snackbar, suspending until that snackbar
 * is dismissed.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState
import dev.sydenix.opencodex.core.syntax.Language

suspend fun showLanguageModeSnackbar(
    snackbarHostState: SnackbarHostState,
    newLang: Language,
) {
    snackbarHostState.showSnackbar("Language mode set to ${newLang.displayName}")
}
