/*
 * Holds icons and one labeled row as top-level composable lambdas, each created once at
 * initialization so every caller reuses the same instance. Tints come either from MaterialTheme,
 * read at each composition, or from fixed theme constants and Color values.
 */
package dev.sydenix.opencodex.ui.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentRed
import com.example.ui.theme.TextMuted

// Module-level shared instances for AiAssistantSheet.

val clearChatIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteSweep, "Clear Chat", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

/**
 * Reads onSurface when composed, so this tint follows the active color scheme.
 */
val closeAiIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Close AI", tint = MaterialTheme.colorScheme.onSurface) }

/**
 * The 28dp size and AccentRed tint come from fixed values, not the MaterialTheme color scheme.
 */
val stopIcon: @Composable () -> Unit = { Icon(Icons.Default.StopCircle, "Stop", Modifier.size(28.dp), tint = AccentRed) }

/**
 * The fixed 14dp size and TextMuted tint do not change with the color scheme.
 */
val copyMessageIcon: @Composable () -> Unit = { Icon(Icons.Default.ContentCopy, "Copy message", Modifier.size(14.dp), tint = TextMuted) }

/**
 * The RowScope receiver means this can only be invoked from a Row-scoped slot, such as a Button's
 * content. The icon has a null content description while the adjacent text supplies the label.
 * Both stay black whatever the theme.
 */
val pushToBranchContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CloudUpload, null, Modifier.size(15.dp), tint = Color.Black)
    Spacer(Modifier.width(5.dp))
    Text("Push to Branch", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
