package dev.sydenix.opencodex.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import dev.sydenix.opencodex.core.syntax.Language
import dev.sydenix.opencodex.core.syntax.SyntaxHighlighter

/**
 * Visual transformation that applies syntax colors, falling back to the plain text on failure.
 */
class SyntaxVisualTransformation(private val language: Language) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        return try {
            // Pass the raw string content, not the annotated string
            val highlighted = SyntaxHighlighter.highlight(text.text, language)
            // The identity mapping holds only if highlighting keeps the text unchanged and just
            // adds color spans.
            TransformedText(highlighted, OffsetMapping.Identity)
        } catch (_: Throwable) {
            TransformedText(text, OffsetMapping.Identity)
        }
    }
}
