package dev.sydenix.opencodex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen

private fun onAddSnippet(
    viewModel: OpenCodexViewModel,
    title: String,
    description: String,
    body: String,
    tagsString: String,
) {
    // The tags arrive as one unparsed string and are forwarded unchanged.
    viewModel.addSnippet(title, description, body, tagsString)
}

private fun onDeleteSnippet(vm: OpenCodexViewModel, id: String) {
    vm.deleteSnippet(id)
}

private fun navigateHome(vm: OpenCodexViewModel) {
    vm.navigateTo(Screen.Home)
}

// Remembers the measured height of the bottom navigation bar in pixels.
private fun onBottomNavSizeChanged(
    measuredBottomNavHeightPx: MutableIntState,
    size: IntSize,
) {
    // Only the height is kept, in raw pixels; it is overwritten on every size change.
    measuredBottomNavHeightPx.intValue = size.height
}

// Bottom navigation items; the item of the current screen is shown as selected.
@Composable
private fun RowScope.NavigationBarContent(
    viewModel: OpenCodexViewModel,
    currentScreen: State<Screen>,
) {
    // Reading the state once gives the three flags one consistent value, and reading it here makes
    // this content recompose whenever the screen changes.
    val screen = currentScreen.value
    val isHome = screen is Screen.Home
    val isOutput = screen is Screen.Output
    val isSettings = screen is Screen.Settings
    // Projects and Settings share the cyan accent and Output uses green; each indicator is its
    // accent at 16% opacity.
    NavigationBarItem(
        selected = isHome,
        onClick = { navigateHome(viewModel) },
        modifier = Modifier.testTag("nav_home_tab"),
        icon = {
            Icon(
                if (isHome) Icons.Filled.Folder else Icons.Outlined.FolderOpen,
                contentDescription = "Projects"
            )
        },
        label = {
            Text(
                "Projects",
                fontWeight = if (isHome) FontWeight.Bold else FontWeight.Medium,
                fontSize = 11.sp
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = AccentCyan,
            selectedTextColor = AccentCyan,
            indicatorColor = AccentCyan.copy(alpha = 0.16f)
        )
    )
    // Selection checks the type, not equality, so any Screen.Output value, including one reached
    // another way, marks this tab selected; each click passes a fresh Screen.Output().
    NavigationBarItem(
        selected = isOutput,
        onClick = { viewModel.navigateTo(Screen.Output()) },
        icon = {
            Icon(
                if (isOutput) Icons.Filled.Terminal else Icons.Outlined.Terminal,
                contentDescription = "Output"
            )
        },
        label = {
            Text(
                "Output",
                fontWeight = if (isOutput) FontWeight.Bold else FontWeight.Medium,
                fontSize = 11.sp
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = AccentGreen,
            selectedTextColor = AccentGreen,
            indicatorColor = AccentGreen.copy(alpha = 0.16f)
        ),
        modifier = Modifier.testTag("nav_output_tab")
    )
    NavigationBarItem(
        selected = isSettings,
        onClick = { viewModel.navigateTo(Screen.Settings) },
        modifier = Modifier.testTag("nav_settings_tab"),
        icon = {
            Icon(
                if (isSettings) Icons.Filled.Settings else Icons.Outlined.Settings,
                contentDescription = "Settings"
            )
        },
        label = {
            Text(
                "Settings",
                fontWeight = if (isSettings) FontWeight.Bold else FontWeight.Medium,
                fontSize = 11.sp
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = AccentCyan,
            selectedTextColor = AccentCyan,
            indicatorColor = AccentCyan.copy(alpha = 0.16f)
        )
    )
}
