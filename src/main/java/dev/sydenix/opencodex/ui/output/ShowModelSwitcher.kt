/*
 * Opens the model switcher by setting its shared visibility state to true.
 */
package dev.sydenix.opencodex.ui.output

import androidx.compose.runtime.MutableState

internal class ShowModelSwitcher(
    private val showModelSwitcher: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showModelSwitcher.value = true
    }
}
