/*
 * Draws one selectable language row. It compares lang with currentLang to mark the active language
 * in AccentCyan, bold, with a check icon. On tap it reports the choice and then closes the dialog.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.TextPrimary

import dev.sydenix.opencodex.core.syntax.Language

/**
 * One language in the change-language dialog; the current one is marked. A tap selects it and closes the dialog.
 */
@Composable
fun LanguageEntry(
    lang: Language,
    currentLang: Language,
    onSelect: (Language) -> Unit,
    onDismissDialog: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // onSelect runs before onDismissDialog, so the choice is handed over before the
                // dialog goes away. Tapping the already current language still calls both.
                onSelect(lang)
                onDismissDialog()
            }
            .padding(horizontal = 6.dp, vertical = 8.dp)
            .testTag("language_entry_" + lang.id),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = lang.displayName,
            modifier = Modifier.weight(1f),
            color = if (lang == currentLang) AccentCyan else TextPrimary,
            fontSize = 13.sp,
            fontWeight = if (lang == currentLang) FontWeight.Bold else FontWeight.Normal
        )
        // The same lang == currentLang test drives the text color, the font weight and this check
        // icon, so all three always agree.
        if (lang == currentLang) {
            Icon(Icons.Default.Check, contentDescription = "Current", tint = AccentCyan)
        }
    }
}
