package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.data.github.GitHubCommitResult
import dev.sydenix.opencodex.data.github.GitHubService
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.data.local.ProjectRepoMetadataManager
import dev.sydenix.opencodex.domain.model.Project
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {
    private val _activeProjectId = MutableStateFlow("")
    private val _isCloningRepo = MutableStateFlow(false)
    private val _cloneStatusMessage = MutableStateFlow<String?>(null)

    // GitHub Service
    val gitHubService = GitHubService()
    val projectRepoMetadataManager = ProjectRepoMetadataManager(application)
    private val _activeProjectRepoMeta = MutableStateFlow(ProjectRepoMetadata())

    /**
     * Clones a GitHub repository directly into a new local project workspace and immediately opens it!
     */
    fun cloneGitHubRepository(
        repoUrlOrName: String,
        branch: String?,
        customProjectName: String?,
        token: String?,
        onComplete: (Result<Project>) -> Unit
    ) {
        viewModelScope.launch {
            val parsed = gitHubService.parseRepoInput(repoUrlOrName)
            // Invalid input returns before any progress state is set, so there is nothing to
            // reset.
            if (parsed == null) {
                onComplete(Result.failure(IllegalArgumentException("Invalid GitHub repository format. Use 'owner/repo' or GitHub URL.")))
                return@launch
            }

            val (owner, repoName) = parsed
            // A null or blank custom name falls back to the repository name.
            val projName = customProjectName?.trim()?.takeIf { it.isNotBlank() } ?: repoName

            _isCloningRepo.value = true
            _cloneStatusMessage.value = "Connecting to GitHub for $owner/$repoName..."

            // Resolve project workspace directory
            val filesDir = getApplication<Application>().filesDir
            val projectsDir = File(filesDir, "projects")
            // Every character outside letters, digits, '.', '_' and '-' becomes '_', so "My Repo!"
            // gives "My_Repo_"; the project id and name both come from this directory name.
            val sanitizedName = projName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val targetDir = File(projectsDir, sanitizedName)

            _cloneStatusMessage.value = "Downloading repository archive..."
            val downloadRes = gitHubService.downloadAndExtractRepository(
                owner = owner,
                repo = repoName,
                branch = branch,
                targetDir = targetDir,
                token = token
            )

            // Progress state is cleared before the result is checked, so both the failure and
            // success paths leave no clone in progress.
            _isCloningRepo.value = false
            _cloneStatusMessage.value = null

            if (downloadRes.isFailure) {
                onComplete(Result.failure(downloadRes.exceptionOrNull() ?: Exception("Failed to clone repository")))
                return@launch
            }

            val extractedCount = downloadRes.getOrThrow()
            // A null or blank branch resolves to the repository's default branch, and to "main" if
            // that lookup fails.
            val repoBranch = branch?.takeIf { it.isNotBlank() } ?: run {
                val info = gitHubService.getRepositoryInfo(owner, repoName, token).getOrNull()
                info?.defaultBranch ?: "main"
            }

            // Create project locally
            val newProject = Project(
                id = targetDir.name,
                name = targetDir.name,
                path = targetDir.absolutePath,
                lastModified = targetDir.lastModified(),
                fileCount = extractedCount
            )
            // The baseline is recorded after extraction, so it reflects the files exactly as
            // cloned.
            projectRepoMetadataManager.saveRepoLinkAndBaseline(
                projectId = newProject.id,
                projectDir = targetDir,
                repo = "$owner/$repoName",
                branch = repoBranch
            )

            // Trigger automatic refresh
            loadProjects()

            // Open the newly cloned project in the editor
            navigateTo(Screen.Editor(newProject))
            onComplete(Result.success(newProject))
        }
    }

    /**
     * Commits and pushes a single file update to a GitHub repository and records successful push state.
     */
    fun pushFileToGitHub(
        owner: String,
        repo: String,
        filePath: String,
        content: String,
        commitMessage: String,
        branch: String = "main",
        token: String? = null,
        projectId: String = _activeProjectId.value,
        onResult: (Result<GitHubCommitResult>) -> Unit
    ) {
        viewModelScope.launch {
            val signingConfig = gitSigningConfig.value
            val signedCommitMessage = gitHubAccountManager.signCommitMessage(commitMessage, signingConfig)
            val result = gitHubService.commitAndPushFile(
                owner = owner,
                repo = repo,
                filePath = filePath,
                content = content,
                commitMessage = signedCommitMessage,
                branch = branch,
                token = token
            )
            // A blank project id, the default when no project is active, skips recording even
            // after a successful push.
            if (result.isSuccess && projectId.isNotBlank()) {
                projectRepoMetadataManager.recordPushSuccess(
                    projectId = projectId,
                    repo = "$owner/$repo",
                    branch = branch,
                    pushedFiles = listOf(filePath to content)
                )
                // The push suspends, so the active project may have changed since the call; the
                // exposed metadata is reloaded only if this project is still the active one.
                if (projectId == _activeProjectId.value) {
                    _activeProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(projectId)
                }
            }
            // The callback receives failures as well as successes.
            onResult(result)
        }
    }
}
