/*
 * Asks the GitHub Actions API to start a workflow through its dispatches endpoint on the IO
 * dispatcher, and reports the outcome as a Result instead of throwing. It resolves a token first,
 * then posts the same JSON body up to four times, pausing between tries.
 */
package dev.sydenix.opencodex.data.github

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun GitHubService.triggerWorkflowDispatch(
    customToken: String?,
    owner: String,
    repo: String,
    workflowFileName: String,
    ref: String
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val directToken = customToken?.takeIf { it.isNotBlank() }
        // A blank custom token falls back to the stored one, read once through first().
        val token = directToken ?: preferencesManager.githubTokenFlow.first().takeIf { it.isNotBlank() }
        if (token.isNullOrBlank()) {
            return@withContext Result.failure(IllegalArgumentException("GitHub PAT required to trigger APK build workflow."))
        }
        val url = "https://api.github.com/repos/$owner/$repo/actions/workflows/$workflowFileName/dispatches"
        // A blank ref becomes "main", so "" sends {"ref":"main"}.
        val payload = JSONObject().put("ref", ref.ifBlank { "main" })
        var lastCode = 0
        var lastError = ""
        // Attempts run from 0 to 3, so at most four requests are sent.
        repeat(4) { attempt ->
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/vnd.github.v3+json")
                .header("Authorization", "Bearer $token")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful || response.code == 204) {
                    return@withContext Result.success(Unit)
                }
                lastCode = response.code
                val body = response.body?.string() ?: ""
                // Prefer the API's "message" field, falling back to the raw body
                lastError = runCatching { JSONObject(body).optString("message", body) }.getOrElse { body }
            }
            // Only 404 and 422 responses are retried
            val shouldRetry = lastCode == 404 || lastCode == 422
            // Attempt 3 is the last one. If every reply is 422, four requests and three 2.2-second
            // pauses (6.6 s) pass before the failure.
            if (!shouldRetry || attempt == 3) {
                return@withContext Result.failure(
                    Exception("Workflow dispatch failed (HTTP $lastCode): $lastError")
                )
            }
            delay(2_200)
        }
        Result.failure(Exception("Workflow dispatch failed (HTTP $lastCode): $lastError"))
    } catch (e: Exception) {
        // Errors from reading the token or from execute() are returned as a failure.
        Result.failure(e)
    }
}
