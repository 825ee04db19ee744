package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.data.github.GitHubCommitResult
import dev.sydenix.opencodex.data.github.GitHubService
import dev.sydenix.opencodex.data.local.LocalProjectManager
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.data.local.ProjectRepoMetadataManager
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OpenCodexViewModel(app: Application) : AndroidViewModel(app) {

    val gitHubService = GitHubService()
    val localProjectManager = LocalProjectManager(app)
    val projectRepoMetadataManager = ProjectRepoMetadataManager(localProjectManager)

    // Navigation
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Home)

    // Local Projects Repository State
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    private val currentExpandedPaths = MutableStateFlow<Set<String>>(emptySet())
    /**
     * An empty string means no active project. The Output fallback skips blank ids.
     */
    private val _activeProjectId = MutableStateFlow("")
    private val _activeProjectRepoMeta = MutableStateFlow(ProjectRepoMetadata())

    // Output screen state
    private val _selectedOutputProjectId = MutableStateFlow<String?>(null)
    private val _outputProfile = MutableStateFlow<ProjectExecutionProfile?>(null)
    private val _outputProjectRepoMeta = MutableStateFlow(ProjectRepoMetadata())

    fun pushMultipleFilesToGitHub(
        owner: String,
        repo: String,
        files: List<Pair<String, String>>,
        commitMessage: String,
        branch: String,
        createBranchIfNotExists: Boolean,
        baseBranch: String,
        token: String?,
        projectId: String,
        onResult: (Result<List<GitHubCommitResult>>) -> Unit
    ) {
        viewModelScope.launch {
            // The push uses the message returned here, not the raw commitMessage.
            val signedCommitMessage = gitHubAccountManager.signCommitMessage(commitMessage, gitSigningConfig.value)
            val result = gitHubService.commitAndPushMultipleFiles(
                owner,
                repo,
                files,
                signedCommitMessage,
                branch,
                createBranchIfNotExists,
                baseBranch,
                token
            )
            // Metadata is recorded only for a successful push with a non-blank projectId. A failed
            // push leaves it untouched.
            if (result.isSuccess && projectId.isNotBlank()) {
                projectRepoMetadataManager.recordPushSuccess(projectId, "$owner/$repo", branch, files)
                // Only the active project's cached metadata is refreshed here. Other projects pick
                // up the change when they are next loaded.
                if (projectId == _activeProjectId.value) {
                    _activeProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(projectId)
                }
            }
            // Called after the metadata update, so the caller sees the refreshed state. It is
            // called on success and on failure.
            onResult(result)
        }
    }

    /**
     * Collects the files of [project] for a project-wide GitHub push.
     */
    suspend fun collectFilesForManualGitHubPush(
        project: Project,
        openTabsByRelPath: Map<String, Pair<String, Boolean>>,
        gitChangedRelPaths: Set<String>
    ): ProjectGitHubFilesResult =
        projectRepoMetadataManager.collectProjectFilesForPush(
            projectId = project.id,
            rootDir = project.rootDir,
            openTabsByRelPath = openTabsByRelPath,
            gitChangedRelPaths = gitChangedRelPaths
        )

    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
        when (screen) {
            is Screen.Editor -> {
                _activeProjectId.value = screen.project.id
                // Expansion is reset to the project root, so folders opened in a previous project
                // are dropped.
                currentExpandedPaths.value = setOf(screen.project.rootPath)
                loadProjectFiles(screen.project.rootPath, currentExpandedPaths.value)
                syncDiskFilesToRoom(screen.project.id, screen.project.rootDir)
                viewModelScope.launch {
                    _activeProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(screen.project.id)
                }
            }
            is Screen.Output -> {
                viewModelScope.launch {
                    // The list is reloaded on every visit, so projects added since the last load
                    // can be selected.
                    val all = localProjectManager.listProjects()
                    _projects.value = all

                    // Preselected project first, then the current output selection, then the active project
                    val selected = screen.preselectedProjectId?.let { id -> all.firstOrNull { it.id == id } }
                        ?: _selectedOutputProjectId.value?.let { id -> all.firstOrNull { it.id == id } }
                        ?: _activeProjectId.value.takeIf { it.isNotBlank() }?.let { id -> all.firstOrNull { it.id == id } }
                        ?: all.firstOrNull()
                    // Reselect only when the chosen project changed or no profile is loaded yet.
                    // Otherwise just reload its repo metadata, so push state recorded since the
                    // last visit is shown. If there are no projects, selected is null and nothing
                    // changes.
                    if (selected != null && (_selectedOutputProjectId.value != selected.id || _outputProfile.value == null)) {
                        selectOutputProject(selected)
                    } else if (selected != null) {
                        _outputProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(selected.id)
                    }
                }
            }
            else -> {
            }
        }
    }

    fun loadProjects() {
        viewModelScope.launch {
            val list = localProjectManager.listProjects()
            _projects.value = list
        }
    }

}
