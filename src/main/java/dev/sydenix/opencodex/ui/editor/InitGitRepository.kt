/*
 * Initializes a Git repository in a project's root directory and reports the result in a snackbar.
 * On success, the public variant calls refreshGit with the staged-path and status state, then
 * refreshes the file tree with the expanded paths, then shows a message. The private variant shows
 * its message before refreshing.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.CoroutineScope

internal suspend fun initGitRepository(
    gitManager: GitManager,
    project: Project,
    onRefreshFiles: (Set<String>) -> Unit,
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    stagedPaths: MutableState<Set<String>>,
    gitStatus: MutableState<GitRepositoryStatus>,
    expandedPaths: MutableState<Set<String>>,
) {
    // A failure only shows a snackbar, and if the error has no message, the text reads null.
    gitManager.initRepository(project.rootDir)
        .onFailure { error ->
            snackbarHostState.showSnackbar("Failed to initialize git: ${error.message}")
        }
        .onSuccess {
            refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            onRefreshFiles(expandedPaths.value)
            snackbarHostState.showSnackbar("Git repository initialized for ${project.name}")
        }
}

private suspend fun initGitRepository(
    gitManager: GitManager,
    project: Project,
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    stagedPaths: MutableState<Set<String>>,
    gitStatus: MutableState<GitRepositoryStatus>,
) {
    // showSnackbar suspends until the snackbar is dismissed, so refreshGit runs only after the
    // message goes away.
    gitManager.initRepository(project.rootDir).fold(
        onSuccess = {
            snackbarHostState.showSnackbar("Initialized empty Git repository in ${project.name}")
            refreshGit(
                coroutineScope,
                gitManager,
                project,
                stagedPaths,
                gitStatus
            )
        },
        onFailure = { error ->
            snackbarHostState.showSnackbar("Failed to init Git: ${error.message}")
        },
    )
}
