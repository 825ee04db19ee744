/*
 * Draws one tappable row of a model list and keeps no state of its own. The caller decides whether
 * the row is active and what a tap does. Highlighting comes only from the isActive flag it is
 * given.
 */
package dev.sydenix.opencodex.ui.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.JetBrainsMono

import dev.sydenix.opencodex.domain.model.AiProvider

/**
 * One selectable model in the model switcher: name, model id, subtitle, and a check mark when active.
 */
@Composable
fun ModelRowItem(
    provider: AiProvider,
    modelId: String,
    name: String,
    subtitle: String,
    isActive: Boolean,
    onSelect: () -> Unit
) {
    // Clipping comes before clickable so the ripple stays inside the rounded corners. The test tag
    // joins provider id and model id with a colon. Two rows with the same provider and model id,
    // such as two custom endpoints using one model, therefore share a tag.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onSelect)
            .testTag("model_row_" + provider.id + ":" + modelId),
        shape = RoundedCornerShape(8.dp),
        color = if (isActive) AccentCyan.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width left over, so the check mark keeps its
            // space at the end instead of being pushed off by long text.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = if (isActive) AccentCyan else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The model id is held to one ellipsized line, so a long id cannot grow the row's
                // height.
                Text(
                    text = modelId,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    fontFamily = JetBrainsMono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank subtitle is skipped entirely, so a model with no description or a custom
                // endpoint whose URL did not parse leaves no empty line. Others are capped at two
                // lines.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Only the active row gets the check mark, so inactive rows add no icon width.
            if (isActive) {
                Icon(Icons.Default.Check, "Active", tint = AccentCyan)
            }
        }
    }
}
