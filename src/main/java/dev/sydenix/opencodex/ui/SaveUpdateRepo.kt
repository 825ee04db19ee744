/*
 * Passes the repo string to the preferences manager; call it from a coroutine.
 */
package dev.sydenix.opencodex.ui

suspend fun saveUpdateRepo(viewModel: OpenCodexViewModel, repo: String) {
    viewModel.preferencesManager.setUpdateRepo(repo)
}
