/*
 * Pushes several files to one branch, optionally creating that branch from baseBranch first. It
 * calls commitAndPushFile once per file, so each file becomes its own commit. It stops at the
 * first file that fails.
 */
package dev.sydenix.opencodex.data.github

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Commit + Push Multiple Files ───────────────────────────────────────────

internal suspend fun GitHubService.commitAndPushMultipleFiles(
            files: List<Pair<String, String>>,
            createBranchIfNotExists: Boolean,
            branch: String,
            baseBranch: String,
            owner: String,
            repo: String,
            customToken: String?,
            commitMessage: String
        ): Result<List<GitHubCommitResult>> = withContext(Dispatchers.IO) {
            // An empty list is rejected before any network call is made.
            if (files.isEmpty()) {
                return@withContext Result.failure(IllegalArgumentException("No files specified for push"))
            }

            // 1. Create branch if requested and not existing
            if (createBranchIfNotExists && branch != baseBranch) {
                // Branch creation is skipped when branch equals baseBranch, and a failure here
                // aborts the push before any file is sent.
                val branchRes = createBranch(owner, repo, branch, baseBranch, customToken)
                if (branchRes.isFailure) {
                    return@withContext Result.failure(branchRes.exceptionOrNull() ?: Exception("Failed to create branch"))
                }
            }

            // 2. Create/Update file(s) using Contents API
            val commitResults = mutableListOf<GitHubCommitResult>()
            for ((path, content) in files) {
                // Each commit gets the path appended to the message, for example "Fix bug: update
                // src/A.kt".
                val fileMsg = "$commitMessage: update $path"
                val pushRes = commitAndPushFile(owner, repo, path, content, fileMsg, branch, customToken)
                if (pushRes.isSuccess) {
                    commitResults.add(pushRes.getOrThrow())
                } else {
                    // Commits already made for earlier files stay on the branch, and the returned
                    // failure names only the file that failed.
                    return@withContext Result.failure(Exception("Failed pushing $path: ${pushRes.exceptionOrNull()?.message}"))
                }
            }

            // The results are in the same order as the input files, one per file.
            Result.success(commitResults)
        }
