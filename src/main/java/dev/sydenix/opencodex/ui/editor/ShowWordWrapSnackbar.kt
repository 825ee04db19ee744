/*
 * Shows ON or OFF in a snackbar, based on whatever the word-wrap state holds at the moment of the
 * call.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

suspend fun showWordWrapSnackbar(
    snackbarHostState: SnackbarHostState,
    activeWordWrap: MutableState<Boolean>,
) {
    snackbarHostState.showSnackbar("Word wrap: ${if (activeWordWrap.value) "ON" else "OFF"}")
}
