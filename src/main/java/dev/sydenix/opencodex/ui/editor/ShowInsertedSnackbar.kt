/*
 * Announces inserted code in the active tab's file and suspends until the snackbar is dismissed.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState

private suspend fun showInsertedSnackbar(
    snackbarHostState: SnackbarHostState,
    activeTab: OpenTab,
) {
    snackbarHostState.showSnackbar("Inserted code into ${activeTab.fileItem.name}")
}
