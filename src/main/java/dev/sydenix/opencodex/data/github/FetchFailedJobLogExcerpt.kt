/*
 * Fetches the log text of a GitHub Actions job and returns the lines that
 * extractRelevantBuildErrorLines picks from it, with HTTP errors and exceptions wrapped as
 * Result.failure.
 */
package dev.sydenix.opencodex.data.github

import kotlinx.coroutines.flow.first

import okhttp3.Request

private suspend fun GitHubService.fetchFailedJobLogExcerpt(
    jobId: Long,
    customToken: String?,
    owner: String,
    repoName: String
): Result<List<String>> {
    return try {
        // A non-positive job id means there is no job to query, so an empty list succeeds without
        // any request.
        if (jobId <= 0L) return Result.success(emptyList())
        val token = customToken?.takeIf { it.isNotBlank() }
            ?: preferencesManager.githubTokenFlow.first().takeIf { it.isNotBlank() }
        val url = "https://api.github.com/repos/$owner/$repoName/actions/jobs/$jobId/logs"
        val reqBuilder = Request.Builder()
            .url(url)
            .header("Accept", "application/vnd.github.v3+json")
            .header("User-Agent", "OpenCodex-Android-IDE")
        // Unlike the artifact download, a token is optional here; without one the request goes out
        // unauthenticated.
        if (!token.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $token")

        client.newCall(reqBuilder.build()).execute().use { resp ->
            if (!resp.isSuccessful) return Result.failure(Exception("Job logs HTTP ${resp.code}"))
            val raw = resp.body?.string().orEmpty()
            Result.success(extractRelevantBuildErrorLines(raw))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
