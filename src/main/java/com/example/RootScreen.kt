package com.example

import androidx.compose.runtime.Composable
import dev.sydenix.opencodex.ui.OpenCodexApp

// The app's root composable: MainActivity shows it.
@Composable
fun RootScreen() {
    OpenCodexApp()
}
