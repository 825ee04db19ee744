package dev.sydenix.opencodex.ui.output

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Suspends until the bring-into-view request finishes.
 */
internal suspend fun revealInput(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}
