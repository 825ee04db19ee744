package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiModel

internal class ThenByIdDescendingComparator(
    private val previous: Comparator<AiModel>,
) : Comparator<AiModel> {
    override fun compare(a: AiModel, b: AiModel): Int {
        val previousCompare = previous.compare(a, b)
        // Ties under the previous comparator fall back to id in reverse order, e.g. "b" before
        // "a".
        return if (previousCompare != 0) previousCompare else compareValues(b.id, a.id)
    }
}
