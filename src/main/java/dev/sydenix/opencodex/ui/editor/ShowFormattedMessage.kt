/*
 * Shows a snackbar confirming the format, naming the active tab's effective language by its
 * display name.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState

internal suspend fun showFormattedMessage(
    snackbarHostState: SnackbarHostState,
    activeTab: OpenTab,
) {
    snackbarHostState.showSnackbar(
        message = "Formatted document (${activeTab.effectiveLanguage.displayName})",
    )
}
