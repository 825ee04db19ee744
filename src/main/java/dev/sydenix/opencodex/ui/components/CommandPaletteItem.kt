package dev.sydenix.opencodex.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.theme.AccentCyan

/**
 * Only id, title and action are required; the icon defaults to a code glyph tinted AccentCyan.
 */
data class CommandPaletteItem(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val shortcut: String? = null,
    val icon: ImageVector = Icons.Default.Code,
    val iconTint: Color = AccentCyan,
    val action: () -> Unit
)
