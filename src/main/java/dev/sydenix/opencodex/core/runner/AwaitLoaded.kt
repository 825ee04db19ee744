/*
 * Suspends the caller until the Unit deferred completes, returning at once if it already has.
 */
package dev.sydenix.opencodex.core.runner

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitLoaded(loadedDeferred: CompletableDeferred<Unit>) {
    loadedDeferred.await()
}
