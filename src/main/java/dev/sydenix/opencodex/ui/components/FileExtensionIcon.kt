/*
 * Draws an 18 dp rounded badge for a language: a when expression picks an accent color and a short
 * label, the box is filled with that color at 20% alpha, and the label is drawn over it in the
 * full color, bold, at 9 sp, in the theme's JetBrainsMono family.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.AccentPrimary
import com.example.ui.theme.AccentRed
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextMuted
import dev.sydenix.opencodex.core.syntax.Language

/** Small colored badge with a short language label, shown next to file names */
@Composable
fun FileExtensionIcon(language: Language) {
    // Some languages share a badge; HTML and XML both give orange "<>", so the badge alone does
    // not tell them apart, and any unlisted language falls back to muted "txt".
    val (color, ext) = when (language) {
        Language.KOTLIN      -> AccentOrange to "kt"
        Language.JAVA        -> AccentRed to "jv"
        Language.PYTHON      -> AccentCyan to "py"
        // JavaScript and PHP use literal colors here instead of theme accents.
        Language.JAVASCRIPT  -> Color(0xFFF7DF1E) to "js"
        Language.TYPESCRIPT  -> AccentPrimary to "ts"
        Language.HTML        -> AccentOrange to "<>"
        Language.CSS         -> AccentCyan to "#"
        Language.JSON        -> AccentGreen to "{}"
        Language.XML         -> AccentOrange to "<>"
        Language.PHP         -> Color(0xFF8892BF) to "php"
        Language.SQL         -> AccentCyan to "sql"
        Language.MARKDOWN    -> AccentPrimary to "md"
        else                 -> TextMuted to "txt"
    }
    // copy(0.2f) changes only alpha, so for example AccentCyan becomes a 20% tint behind text in
    // the same cyan.
    Box(
        modifier = Modifier
            .size(18.dp)
            .background(color.copy(0.2f), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Three-letter labels such as "php" and "sql" are the widest text placed in the 18 dp box.
        Text(
            text = ext,
            color = color,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = JetBrainsMono
        )
    }
}
