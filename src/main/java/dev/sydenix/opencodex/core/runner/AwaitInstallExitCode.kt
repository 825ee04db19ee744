/*
 * Suspends until the install exit code deferred completes and returns it, rethrowing any failure.
 */
package dev.sydenix.opencodex.core.runner

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitInstallExitCode(deferred: CompletableDeferred<Int>): Int = deferred.await()
