/*
 * Announces that the active tab's file was saved and suspends until dismissed.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState

private suspend fun showSavedSnackbar(
    snackbarHostState: SnackbarHostState,
    activeTab: OpenTab,
) {
    snackbarHostState.showSnackbar("Saved ${activeTab.fileItem.name}")
}
