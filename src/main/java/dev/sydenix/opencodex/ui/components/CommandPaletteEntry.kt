/*
 * Renders one palette row from a CommandPaletteItem and hands a tap to that item's own action, so
 * the row keeps no state and the palette list supplies every item it shows.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * One row of the command palette: icon, title, optional subtitle and shortcut. A tap runs the item's action.
 */
@Composable
fun CommandPaletteEntry(item: CommandPaletteItem) {
    // Clickable comes before padding, so the whole padded row is the tap target. The test tag
    // appends item.id, so ids must differ within one palette for a test to find a single row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { item.action() }
            .padding(horizontal = 6.dp, vertical = 8.dp)
            .testTag("command_palette_item_" + item.id),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(item.icon, contentDescription = null, tint = item.iconTint, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(10.dp))
        // Weight 1f gives the text column all the width the icon and shortcut leave, which keeps
        // the shortcut pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = item.title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // A null subtitle adds no second line, and a null shortcut leaves the row ending at
            // the text column.
            item.subtitle?.let { Text(text = it, color = TextSecondary, fontSize = 10.sp) }
        }
        item.shortcut?.let { Text(text = it, color = TextMuted, fontSize = 10.sp, fontFamily = JetBrainsMono) }
    }
}
