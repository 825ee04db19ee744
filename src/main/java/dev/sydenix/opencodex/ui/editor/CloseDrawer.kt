/*
 * Suspends until the navigation drawer's close animation finishes.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
