/*
 * Stores an optional GitHub token, saves the repository link for the project, refreshes the shown
 * repo metadata, and then starts the Kotlin APK compile for that repository.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import kotlinx.coroutines.flow.first

internal suspend fun OpenCodexViewModel.linkRepoAndBuildKotlinApk(
        token: String?,
        profile: ProjectExecutionProfile,
        ownerRepo: String,
        branch: String
    ) {
        // A null or blank token leaves the saved credentials as they are; otherwise the token is
        // stored trimmed under the current username.
        if (!token.isNullOrBlank()) {
            val currentUser = preferencesManager.githubUsernameFlow.first()
            preferencesManager.setGitHubCredentials(currentUser, token.trim())
        }
        val normalizedOwnerRepo = ownerRepo.trim()
        // A blank branch falls back to "main", so "  " becomes "main".
        val normalizedBranch = branch.trim().ifBlank { "main" }

        // Persist the repo link so repository metadata exists for push actions.
        projectRepoMetadataManager.saveRepoLinkForPush(
            projectId = profile.projectId,
            ownerRepo = normalizedOwnerRepo,
            branch = normalizedBranch
        )
        _outputProjectRepoMeta.value = projectRepoMetadataManager.loadMetadata(profile.projectId)

        compileKotlinProjectToApk(overrideOwnerRepo = normalizedOwnerRepo, customToken = token?.trim())

    }
