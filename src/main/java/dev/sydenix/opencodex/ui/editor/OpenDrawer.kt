package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the open animation finishes or is cancelled.
    // Suspends until the open animation ends and throws if cancelled.
    drawerState.open()
}
