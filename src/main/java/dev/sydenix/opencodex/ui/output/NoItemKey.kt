/*
 * Item function that returns null for every item it is given.
 */
package dev.sydenix.opencodex.ui.output

public object NoItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
