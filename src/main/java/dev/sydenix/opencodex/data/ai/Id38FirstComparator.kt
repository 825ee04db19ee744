package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.AiModel

internal class Id38FirstComparator : Comparator<AiModel> {
    override fun compare(a: AiModel, b: AiModel): Int {
        // Arguments are swapped so ids containing "3.8" sort before ids without it.
        return compareValues(b.id.contains("3.8"), a.id.contains("3.8"))
    }
}
