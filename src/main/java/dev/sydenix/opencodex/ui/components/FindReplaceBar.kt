/*
 * Lays out a two-row find/replace bar on a dark surface. The first row holds the find field, the
 * match counter, and the previous, next and close buttons. The second row holds the replace field
 * with Replace and All buttons. Nothing is remembered here, so a field shows new text only after
 * the caller takes it from onFindChange or onReplaceChange and passes it back as findValue or
 * replaceValue. Searching, stepping between matches and replacing all happen in the caller's
 * callbacks.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Stateless find/replace bar: both fields, the "n/m" match counter and every button report to the
 * caller. matchIndex is 1-based, 0 when there is no match.
 */
@Composable
fun FindReplaceBar(
    findValue: String,
    onFindChange: (String) -> Unit,
    replaceValue: String,
    onReplaceChange: (String) -> Unit,
    matchIndex: Int,
    matchCount: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onReplace: () -> Unit,
    onReplaceAll: () -> Unit,
    onClose: () -> Unit
) {
    // Both fields share one color set, built again on every recomposition. The border turns
    // AccentCyan only while a field is focused.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        focusedBorderColor = AccentCyan,
        unfocusedBorderColor = DarkBorder
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("find_replace_bar"),
        color = DarkSurface
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the find field take whatever width the counter and the three icon
                // buttons leave. With singleLine set, Enter cannot put a line break into the
                // query.
                OutlinedTextField(
                    value = findValue,
                    onValueChange = onFindChange,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("find_input"),
                    placeholder = { Text("Find", fontSize = 12.sp) },
                    singleLine = true,
                    colors = fieldColors
                )
                // The counter prints both numbers exactly as given, with no clamping. For example,
                // matchIndex 3 and matchCount 12 show 3/12, and no matches show 0/0. Keeping the
                // index within the count is left to the caller.
                Text(
                    text = "$matchIndex/$matchCount",
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .testTag("find_match_count"),
                    color = TextSecondary,
                    fontSize = 11.sp,
                    fontFamily = JetBrainsMono
                )
                // Previous and next are never disabled, so onPrevious and onNext are also called
                // when the counter reads 0/0.
                IconButton(onClick = onPrevious, modifier = Modifier.testTag("find_previous_button")) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Previous match", tint = TextPrimary)
                }
                IconButton(onClick = onNext, modifier = Modifier.testTag("find_next_button")) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Next match", tint = TextPrimary)
                }
                IconButton(onClick = onClose, modifier = Modifier.testTag("find_close_button")) {
                    Icon(Icons.Default.Close, contentDescription = "Close find", tint = TextSecondary)
                }
            }
            // spacedBy puts 4 dp between the replace field and each button; the find row above has
            // no such spacing.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                OutlinedTextField(
                    value = replaceValue,
                    onValueChange = onReplaceChange,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("replace_input"),
                    placeholder = { Text("Replace", fontSize = 12.sp) },
                    singleLine = true,
                    colors = fieldColors
                )
                // Replace and All only raise callbacks and stay enabled even when the find field
                // is empty. Which match Replace acts on is decided by the caller.
                TextButton(onClick = onReplace, modifier = Modifier.testTag("replace_button")) {
                    Text("Replace", color = AccentCyan, fontSize = 11.sp)
                }
                TextButton(onClick = onReplaceAll, modifier = Modifier.testTag("replace_all_button")) {
                    Text("All", color = AccentCyan, fontSize = 11.sp)
                }
            }
        }
    }
}
