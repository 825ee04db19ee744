/*
 * Draws an endpoint's method label as small, bold, green monospace text.
 * AiModelSwitcherEndpointRow uses it inside its tinted method badge.
 */
package dev.sydenix.opencodex.ui.assistant

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentGreen
import com.example.ui.theme.JetBrainsMono

import dev.sydenix.opencodex.domain.model.CustomAiEndpoint

@Composable
fun AiModelSwitcherEndpointLabel(endpoint: CustomAiEndpoint) {
    // This padding sits inside the caller's badge Surface, so it sets the badge's inner spacing
    // around the label.
    androidx.compose.material3.Text(
        text = endpoint.method.label,
        color = AccentGreen,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = JetBrainsMono,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)
    )
}
