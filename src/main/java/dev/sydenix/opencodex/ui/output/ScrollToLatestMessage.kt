/*
 * Scrolls to the newest message and then brings the input into view, so the latest message and the
 * input are both visible.
 */
package dev.sydenix.opencodex.ui.output

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester

import dev.sydenix.opencodex.domain.model.AiMessage

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun scrollToLatestMessage(
    messages: List<AiMessage>,
    listState: LazyListState,
    inputBringIntoView: BringIntoViewRequester
) {
    // Skipped for an empty list, where lastIndex is -1 and is not a valid scroll target.
    if (messages.isNotEmpty()) {
        listState.animateScrollToItem(messages.lastIndex)
    }
    // Runs after the scroll, because animateScrollToItem suspends until the animation ends.
    inputBringIntoView.bringIntoView()
}
