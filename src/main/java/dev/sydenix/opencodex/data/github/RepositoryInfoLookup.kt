/*
 * Fetches one GitHub repository's metadata and turns it into a GitHubRepoInfo. fetch picks a
 * token, sends a single request and passes a successful JSON body to parseRepoInfo. parseRepoInfo
 * fills missing fields from the constructor's owner and repo or from fixed defaults. Non-success
 * responses and any thrown exception, including malformed JSON, come back as Result.failure.
 */
package dev.sydenix.opencodex.data.github

import kotlinx.coroutines.flow.first
import okhttp3.Request
import org.json.JSONObject

internal class RepositoryInfoLookup(
    private val customToken: String?,
    private val service: GitHubService,
    private val owner: String,
    private val repo: String,
) {
    suspend fun fetch(): Result<GitHubRepoInfo> {
        return try {
            val tokenToUse =
                customToken.takeIf { !it.isNullOrBlank() }
                    ?: service.preferencesManager.githubTokenFlow.first()

            val url = "https://api.github.com/repos/$owner/$repo"
            val reqBuilder =
                Request.Builder()
                    .url(url)
                    .header("Accept", "application/vnd.github.v3+json")
                    .header("User-Agent", "OpenCodex-Android-IDE")

            // A blank stored token leaves the request unauthenticated, because only a non-blank
            // token adds the header.
            if (!tokenToUse.isNullOrBlank()) {
                reqBuilder.header("Authorization", "Bearer $tokenToUse")
            }

            service.client.newCall(reqBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    // This return leaves fetch directly, and use still closes the response first.
                    return Result.failure(Exception("GitHub API responded with HTTP ${response.code}: ${response.message}"))
                }

                val bodyStr = response.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                Result.success(parseRepoInfo(json))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseRepoInfo(json: JSONObject): GitHubRepoInfo {
        // Falls back to owner only when the owner object is absent; an owner object without login
        // gives an empty string.
        val ownerLogin = json.optJSONObject("owner")?.optString("login") ?: owner
        val name = json.optString("name", repo)
        val fullName = json.optString("full_name", "$owner/$repo")
        // A JSON null description is not a String, so it becomes null, as does a blank one.
        val description = (json.opt("description") as? String)?.ifBlank { null }
        val defaultBranch = json.optString("default_branch", "main")
        val stars = json.optInt("stargazers_count", 0)
        val isPrivate = json.optBoolean("private", false)
        val htmlUrl = json.optString("html_url", "https://github.com/$owner/$repo")
        return GitHubRepoInfo(ownerLogin, name, fullName, description, defaultBranch, stars, isPrivate, htmlUrl)
    }
}
