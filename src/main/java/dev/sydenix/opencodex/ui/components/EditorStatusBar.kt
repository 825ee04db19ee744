/*
 * Draws a fixed 24dp status strip for the code editor, with a tappable branch indicator on the
 * left and a right-hand group showing cursor position, indent width, encoding and a tappable
 * language badge. It keeps no state of its own: every shown value comes from the parameters, and
 * the three click lambdas go straight to clickable modifiers. The caller therefore decides what a
 * tap does and must pass new values to update the bar.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import dev.sydenix.opencodex.core.syntax.Language

/**
 * gitBranch is shown only when isGitRepo is true, so with both defaults the bar reads "no-git"
 * even though gitBranch is "main". indentSpaces, encoding, lineNumber and columnNumber are printed
 * exactly as passed, with no range check, so zero or negative values appear as they are.
 */
@Composable
fun EditorStatusBar(
    lineNumber: Int,
    columnNumber: Int,
    language: Language,
    gitBranch: String = "main",
    isGitRepo: Boolean = false,
    indentSpaces: Int = 4,
    encoding: String = "UTF-8",
    onLanguageClick: () -> Unit,
    onGitClick: () -> Unit,
    onLineColClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first in the chain, so anything it adds wraps the fixed height
    // and dark background that follow. The test tag lets UI tests locate the bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(24.dp)
            .background(Color(0xFF0D1117))
            .testTag("vs_code_status_bar")
    ) {
        // SpaceBetween with only two children pins the branch group to the left edge and the
        // right-zone group to the right edge, leaving all spare width between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // LEFT ZONE: Branch
            Row(
                modifier = Modifier
                    .clickable(onClick = onGitClick)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // contentDescription is null, so accessibility services skip the icon and rely on
                // the branch text beside it. The tint dims to TextMuted outside a repository.
                Icon(
                    imageVector = Icons.Default.AccountTree,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = if (isGitRepo) AccentOrange else TextMuted
                )
                Spacer(modifier = Modifier.width(4.dp))
                // For example, isGitRepo true with gitBranch "feature" shows "feature" in
                // TextPrimary, while isGitRepo false shows muted "no-git" whatever gitBranch
                // holds.
                Text(
                    text = if (isGitRepo) gitBranch else "no-git",
                    color = if (isGitRepo) TextPrimary else TextMuted,
                    fontSize = 11.sp,
                    fontFamily = JetBrainsMono
                )
            }

            // RIGHT ZONE: Cursor position, Indentation, Encoding & Language
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cursor position coordinates
                Text(
                    text = "Ln $lineNumber, Col $columnNumber",
                    modifier = Modifier
                        .clickable(onClick = onLineColClick)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    color = TextSecondary,
                    fontSize = 11.sp,
                    fontFamily = JetBrainsMono
                )

                // This text and the encoding text below carry no click handler, unlike their
                // neighbours, so tapping them does nothing. indentSpaces 2 renders as "Spaces: 2".
                Text(
                    text = "Spaces: $indentSpaces",
                    color = TextMuted,
                    fontSize = 11.sp,
                    fontFamily = JetBrainsMono
                )

                // encoding is shown verbatim, so an empty string leaves only the spacedBy gaps
                // around an empty text.
                Text(
                    text = encoding,
                    color = TextMuted,
                    fontSize = 11.sp,
                    fontFamily = JetBrainsMono
                )

                // Language Indicator inside a sleek badge
                Row(
                    modifier = Modifier
                        .clickable(onClick = onLanguageClick)
                        .background(
                            color = AccentCyan.copy(alpha = 0.15f),
                            shape = RoundedCornerShape(3.dp)
                        )
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The badge Row applies clickable before background and padding, so the touch
                    // area covers the whole tinted badge, padding included. The badge uses
                    // AccentCyan at 15% alpha behind the same colour at full strength for the
                    // text.
                    Text(
                        text = language.displayName,
                        color = AccentCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = JetBrainsMono
                    )
                }
            }
        }
    }
}
