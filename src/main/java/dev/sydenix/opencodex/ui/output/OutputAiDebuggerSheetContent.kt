/*
 * Holds fixed composable lambdas for the AI debugger sheet: a badge, a button label, an input hint
 * and several icons, ready to pass as slot content. Each is a single val in an object, so every
 * caller gets the same lambda instance. The two typed with a RowScope receiver must be placed
 * where a RowScope is supplied. Colours come either from MaterialTheme, read when the lambda
 * composes, or from fixed theme accents.
 */
package dev.sydenix.opencodex.ui.output

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentRed
import com.example.ui.theme.TextMuted

// Shared, state-free composable content used by the AI debugger sheet.
internal object OutputAiDebuggerSheetContent {
    /**
     * The RowScope receiver restricts this to row-scoped slots, such as a Row or a button's
     * content; it draws only the small bold green label.
     */
    internal val freeAiBadgeContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "24h Free AI",
            color = AccentGreen,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Tint is read from MaterialTheme at composition, so it follows the surrounding colour scheme
     * rather than a fixed accent.
     */
    internal val clearChatIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteSweep,
            contentDescription = "Clear AI Debug Chat",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close AI Debugger",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * The icon's contentDescription is null because the Text beside it already labels the button;
     * the 6.dp spacer separates the 16.dp icon from that text.
     */
    internal val debugButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Debug Logs & Generate Fix",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * maxLines = 1 keeps the hint on a single line in a narrow field.
     */
    internal val inputPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Ask AI about this error or request a fix...",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1
        )
    }

    /**
     * At 28.dp with a fixed red accent, this stands out from the theme-tinted clear and close
     * icons.
     */
    internal val stopIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.StopCircle,
            contentDescription = "Stop AI",
            modifier = Modifier.size(28.dp),
            tint = AccentRed
        )
    }

    /**
     * At 14.dp with a muted tint, this is the smallest and least prominent icon here.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(14.dp),
            tint = TextMuted
        )
    }
}
