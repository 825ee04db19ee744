/*
 * Commits the staged paths through GitManager and reports the outcome in a snackbar. On success it
 * clears the staged set and asks refreshGit to update the status. On failure it only shows the
 * error message.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Returns only after the shown snackbar is dismissed or times out.
 */
internal suspend fun commitStagedChanges(
    gitManager: GitManager,
    project: Project,
    msg: String,
    snackbarHostState: SnackbarHostState,
    stagedPaths: MutableState<Set<String>>,
    coroutineScope: CoroutineScope,
    gitStatus: MutableState<GitRepositoryStatus>,
) {
    // fold runs exactly one branch. Success shows the hash cut to seven characters by take(7).
    // Failure leaves the staged set untouched, so a retry commits the same paths.
    gitManager.commit(
        projectDir = project.rootDir,
        message = msg,
        stagedPaths = stagedPaths.value,
    ).fold(
        onSuccess = { commit ->
            stagedPaths.value = emptySet()
            // The status refresh starts first: the snackbar suspends until it is dismissed.
            refreshGit(
                coroutineScope,
                gitManager,
                project,
                stagedPaths,
                gitStatus
            )
            snackbarHostState.showSnackbar("Committed ${commit.hash.take(7)}: ${commit.message}")
        },
        onFailure = { error ->
            snackbarHostState.showSnackbar("Commit failed: ${error.message}")
        },
    )
}
