/*
 * Suspends while the requester scrolls its attached input into view.
 */
package dev.sydenix.opencodex.ui.output

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun revealInput(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}
