/*
 * Finds the newest run of one GitHub Actions workflow and reports its status and jobs. fetch picks
 * a token, requests the first ten runs and turns the HTTP outcome into a Result. On success,
 * findLatestRun chooses a run by id and branch, then asks the service for that run's jobs using
 * the same token. A 404 gives success with null, and any other failure or thrown exception becomes
 * Result.failure.
 */
package dev.sydenix.opencodex.data.github

import kotlinx.coroutines.flow.first
import okhttp3.Request
import org.json.JSONObject

internal class LatestWorkflowRunStatusLookup(
    private val customToken: String?,
    private val service: GitHubService,
    private val owner: String,
    private val repo: String,
    private val workflowFileName: String,
    private val afterRunId: Long?,
    private val targetBranch: String?,
) {
    suspend fun fetch(): Result<GitHubService.GitHubWorkflowRunStatus?> =
        try {
            // A non-blank custom token wins; otherwise the first stored value is used, and a blank
            // stored value becomes null so no Authorization header is sent.
            val tokenToUse = customToken.takeIf { !it.isNullOrBlank() } ?: service.preferencesManager.githubTokenFlow.first().ifBlank { null }
            // Only this one page of ten runs is examined, so a matching run that is not listed
            // here is never found.
            val url = "https://api.github.com/repos/$owner/$repo/actions/workflows/$workflowFileName/runs?per_page=10"

            val reqBuilder =
                Request
                    .Builder()
                    .url(url)
                    .header("Accept", "application/vnd.github.v3+json")
                    .header("User-Agent", "OpenCodex-Android-IDE")
            if (!tokenToUse.isNullOrBlank()) {
                reqBuilder.header("Authorization", "Bearer $tokenToUse")
            }

            service.client.newCall(reqBuilder.build()).execute().use { resp ->
                when {
                    resp.isSuccessful -> {
                        // A missing body parses as an empty object, which findLatestRun turns into
                        // null.
                        val bodyStr = resp.body?.string() ?: "{}"
                        val root = JSONObject(bodyStr)
                        Result.success(findLatestRun(root, tokenToUse))
                    }
                    resp.code == 404 -> Result.success(null)
                    else -> Result.failure(Exception("Actions runs check HTTP ${resp.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    private suspend fun findLatestRun(
        root: JSONObject,
        token: String?,
    ): GitHubService.GitHubWorkflowRunStatus? {
        val runs = root.optJSONArray("workflow_runs") ?: return null
        if (runs.length() == 0) return null

        var matched: JSONObject? = null
        for (i in 0 until runs.length()) {
            val run = runs.optJSONObject(i) ?: continue
            val id = run.optLong("id", 0L)
            // Example: afterRunId 100, targetBranch main, runs listed as 105 on dev then 103 on
            // main: 105 is kept as a fallback, then 103 matches and ends the loop. With no main
            // run, 105 is returned. Runs without an id read as 0 and pass only when afterRunId is
            // null.
            if (afterRunId == null || id > afterRunId) {
                val headBranch = run.optString("head_branch", "")
                val isBranchMatch = targetBranch.isNullOrBlank() || headBranch == targetBranch
                if (isBranchMatch) {
                    matched = run
                    break
                }
                if (matched == null) {
                    matched = run
                }
            }
        }

        val foundRun = matched ?: return null

        val foundRunId = foundRun.optLong("id")
        val status = foundRun.optString("status", "queued")
        // A JSON null conclusion is not a String, so it and a blank value both become null.
        val conclusion = (foundRun.opt("conclusion") as? String)?.ifBlank { null }
        val htmlUrl = foundRun.optString("html_url", "https://github.com/$owner/$repo/actions")
        val runName = foundRun.optString("name", workflowFileName)
        val headBranch = foundRun.optString("head_branch", "")
        val createdAt = foundRun.optString("created_at", "")

        val jobs = service.fetchWorkflowJobsInternal(owner, repo, foundRunId, token)

        return GitHubService.GitHubWorkflowRunStatus(
            runId = foundRunId,
            name = runName,
            status = status,
            conclusion = conclusion,
            htmlUrl = htmlUrl,
            headBranch = headBranch,
            createdAt = createdAt,
            jobs = jobs,
        )
    }
}
