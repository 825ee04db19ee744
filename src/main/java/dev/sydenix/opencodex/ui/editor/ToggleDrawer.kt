/*
 * Opens the drawer if it is closed and closes it in every other state.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.DrawerState

private suspend fun toggleDrawer(drawerState: DrawerState) {
    if (drawerState.isClosed) {
        drawerState.open()
    } else {
        drawerState.close()
    }
}
