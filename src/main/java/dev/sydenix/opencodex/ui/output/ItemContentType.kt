/*
 * Maps a list index to the content type of the item at that position; an out-of-range index
 * throws.
 */
package dev.sydenix.opencodex.ui.output

public class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
