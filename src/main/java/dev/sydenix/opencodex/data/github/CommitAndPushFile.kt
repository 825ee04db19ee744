/*
 * Pushes one text file to a GitHub repository through the Contents API. A GET first looks up the
 * file's current SHA on the branch, then a PUT sends the Base64 content, including that SHA only
 * when one was found, so a single call either creates or updates the file. Both calls block on the
 * IO dispatcher. Failures, whether thrown or HTTP errors, are returned as Result.failure instead
 * of being thrown.
 */
package dev.sydenix.opencodex.data.github

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ==========================================
// Commit + Push File (Create/Update via Contents API)
// ==========================================

internal suspend fun GitHubService.commitAndPushFile(
            owner: String,
            repo: String,
            filePath: String,
            content: String,
            commitMessage: String,
            branch: String,
            customToken: String?
        ): Result<GitHubCommitResult> = withContext(Dispatchers.IO) {
            try {
                // A non-blank customToken takes priority; otherwise the first value of the stored
                // token flow is used, and a blank stored value counts as no token.
                val token = customToken?.takeIf { it.isNotBlank() }
                    ?: preferencesManager.githubTokenFlow.first().takeIf { it.isNotBlank() }

                if (token == null) {
                    return@withContext Result.failure(IllegalArgumentException("GitHub Personal Access Token is required to push changes. Add your PAT in Settings."))
                }

                // Leading slashes are stripped so "/src/A.kt" becomes "src/A.kt" and the contents
                // URL does not end up with a double slash.
                val cleanPath = filePath.trimStart('/')
                val getUrl = "https://api.github.com/repos/$owner/$repo/contents/$cleanPath?ref=$branch"

                // The SHA of an existing file is required to update it
                var existingSha: String? = null
                val checkReq = Request.Builder()
                    .url(getUrl)
                    .header("Accept", "application/vnd.github.v3+json")
                    .header("Authorization", "Bearer $token")
                    .header("User-Agent", "OpenCodex-Android-IDE")
                    .get()
                    .build()

                // Any non-success response to the GET, such as a file that does not exist yet,
                // leaves existingSha null, so the PUT that follows is sent as a create.
                client.newCall(checkReq).execute().use { checkRes ->
                    if (checkRes.isSuccessful) {
                        val body = checkRes.body?.string() ?: ""
                        val root = JSONObject(body)
                        // optString returns an empty string when "sha" is absent, and takeIf turns
                        // that into null.
                        existingSha = root.optString("sha").takeIf { it.isNotBlank() }
                    }
                }

                // NO_WRAP keeps the encoded content on a single line with no inserted line breaks.
                val base64Content = Base64.encodeToString(
                    content.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )

                val putJson = JSONObject().apply {
                    // A blank commit message falls back to a default naming the path, for example
                    // "Update src/A.kt via OpenCodex".
                    put("message", commitMessage.ifBlank { "Update $cleanPath via OpenCodex" })
                    put("content", base64Content)
                    put("branch", branch)
                    // The sha field is added only when the GET found the file.
                    existingSha?.let { put("sha", it) }
                }

                val putUrl = "https://api.github.com/repos/$owner/$repo/contents/$cleanPath"
                val putReq = Request.Builder()
                    .url(putUrl)
                    .header("Accept", "application/vnd.github.v3+json")
                    .header("Authorization", "Bearer $token")
                    .header("User-Agent", "OpenCodex-Android-IDE")
                    .put(putJson.toString().toRequestBody(jsonMediaType))
                    .build()

                client.newCall(putReq).execute().use { putRes ->
                    if (putRes.isSuccessful) {
                        val resBody = putRes.body?.string() ?: "{}"
                        val root = JSONObject(resBody)
                        val commitObj = root.optJSONObject("commit")
                        val contentObj = root.optJSONObject("content")
                        // If the response has no "commit" object, commitSha becomes "unknown", and
                        // fileSha and commitUrl may be null.
                        Result.success(
                            GitHubCommitResult(
                                commitSha = commitObj?.optString("sha") ?: "unknown",
                                fileSha = contentObj?.optString("sha"),
                                commitUrl = commitObj?.optString("html_url")
                            )
                        )
                    } else {
                        val err = putRes.body?.string() ?: ""
                        // When the error body is JSON, its "message" field is used; when it is not
                        // valid JSON, the constructor throws and the raw body is used instead.
                        val parsedErr = try {
                            JSONObject(err).optString("message", err)
                        } catch (_: Exception) {
                            err
                        }
                        Result.failure(Exception("GitHub commit failed for $cleanPath (HTTP ${putRes.code}): $parsedErr"))
                    }
                }
            } catch (e: Exception) {
                // Network errors and JSON parse errors, including a successful GET with a non-JSON
                // body, end up here as a failure.
                Result.failure(e)
            }
        }
