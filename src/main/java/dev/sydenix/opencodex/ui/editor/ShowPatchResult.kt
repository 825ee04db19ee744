/*
 * Shows the message carried by a PatchApplyResult in a snackbar, suspending until that snackbar is
 * dismissed.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState
import dev.sydenix.opencodex.data.ai.PatchApplyResult

private suspend fun showPatchResult(
    snackbarHostState: SnackbarHostState,
    patchResult: PatchApplyResult,
) {
    snackbarHostState.showSnackbar(patchResult.message)
}
