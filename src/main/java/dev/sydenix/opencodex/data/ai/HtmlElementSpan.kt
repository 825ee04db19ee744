package dev.sydenix.opencodex.data.ai

/**
 * One HTML element found in a text: its index range, tag name, attribute text and raw text.
 */
internal data class HtmlElementSpan(
    val startIndex: Int, val endIndex: Int, val tagName: String, val attrs: String, val fullText: String
)
