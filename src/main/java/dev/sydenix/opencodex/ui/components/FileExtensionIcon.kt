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
import com.example.ui.theme.accentCyan
import com.example.ui.theme.accentGreen
import com.example.ui.theme.accentOrange
import com.example.ui.theme.accentPrimary
import com.example.ui.theme.accentRed
import com.example.ui.theme.jetBrainsMono
import com.example.ui.theme.textMuted
import dev.sydenix.opencodex.core.syntax.Language

/** Small colored badge with a short language label, shown next to file names */
@Composable
fun FileExtensionIcon(language: Language) {
    // Unlisted languages fall back to a muted "txt" badge; HTML and XML both get an orange "<>",
    // so their badges look identical.
    val (color, ext) = when (language) {
        Language.KOTLIN      -> accentOrange to "kt"
        Language.JAVA        -> accentRed to "jv"
        Language.PYTHON      -> accentCyan to "py"
        Language.JAVASCRIPT  -> Color(0xFFF7DF1E) to "js"
        Language.TYPESCRIPT  -> accentPrimary to "ts"
        Language.HTML        -> accentOrange to "<>"
        Language.CSS         -> accentCyan to "#"
        Language.JSON        -> accentGreen to "{}"
        Language.XML         -> accentOrange to "<>"
        Language.PHP         -> Color(0xFF8892BF) to "php"
        Language.SQL         -> accentCyan to "sql"
        Language.MARKDOWN    -> accentPrimary to "md"
        else                 -> textMuted to "txt"
    }
    Box(
        modifier = Modifier
            .size(18.dp)
            .background(color.copy(0.2f), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Labels up to three characters, such as "php", must fit the 18dp badge at 9sp.
        Text(
            text = ext,
            color = color,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = jetBrainsMono
        )
    }
}
