package dev.sydenix.opencodex.ui.editor

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.CoroutineScope

private suspend fun initGitRepository(
    gitManager: GitManager,
    project: Project,
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    stagedPaths: MutableState<Set<String>>,
    gitStatus: MutableState<GitRepositoryStatus>,
) {
    // Runs only after the snackbar is dismissed, because showSnackbar suspends until then; a
    // failed init leaves the Git state untouched.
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
