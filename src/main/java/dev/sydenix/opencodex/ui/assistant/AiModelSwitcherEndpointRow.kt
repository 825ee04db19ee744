/*
 * Lays out one endpoint entry for the model switcher. A text column holds the method badge and
 * name, the URL, and an optional model line, and a check icon follows when the endpoint is active.
 * The single isActiveEp flag drives both the cyan name colour and the icon, so the two always
 * agree. The composable only displays data and takes no click or selection callback.
 */
package dev.sydenix.opencodex.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.JetBrainsMono

import dev.sydenix.opencodex.domain.model.CustomAiEndpoint

@Composable
fun AiModelSwitcherEndpointRow(isActiveEp: Boolean, endpoint: CustomAiEndpoint) {
    Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the column all the width left after the check icon, so the icon stays
        // at the right edge even when the URL is long.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Method badge
                androidx.compose.material3.Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = AccentGreen.copy(alpha = 0.18f)
                ) {
                    AiModelSwitcherEndpointLabel(endpoint)
                }
                Spacer(Modifier.width(6.dp))
                // The name has no line limit, so a long name wraps instead of being cut.
                Text(
                    text = endpoint.name,
                    color = if (isActiveEp) AccentCyan else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The URL is held to one line with an ellipsis, so a long address cannot make the row
            // taller.
            Text(
                text = endpoint.url,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                fontFamily = JetBrainsMono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // An empty or whitespace-only model prints no line. This matches AiModelSelectAction,
            // which sends such a model as null.
            if (endpoint.model.isNotBlank()) {
                Text(
                    text = "Model: ${endpoint.model}",
                    color = AccentCyan,
                    fontSize = 10.sp,
                    fontFamily = JetBrainsMono
                )
            }
        }
        // When the endpoint is not active, the row has no trailing icon and the weighted column
        // fills the freed space.
        if (isActiveEp) {
            Icon(Icons.Default.Check, "Active", tint = AccentCyan)
        }
    }
}
