/*
 * Talks to the GitHub REST API over OkHttp to do several jobs: copy a repository's files into a
 * local folder, push edited files as commits (optionally onto a new branch), check Actions
 * workflow runs and their jobs, pull error lines out of a failed job's log, and fetch a built APK
 * artifact. The request methods pick a token the same way: a non-blank customToken wins, otherwise
 * the first value of the stored token flow, and a blank result counts as no token. They run their
 * blocking calls on Dispatchers.IO and turn errors into Result.failure instead of throwing.
 * Results chain together: a run id from getLatestWorkflowRunStatus can go back in as afterRunId or
 * into downloadApkArtifactFromRun, and a job's jobId into fetchFailedJobLogExcerpt. The only
 * shared state is the client, the preferences source and the JSON media type.
 */
package dev.sydenix.opencodex.data.github

import android.util.Base64
import dev.sydenix.opencodex.core.storage.PreferencesManager
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the preferences source, read here only for the stored GitHub token, and one OkHttpClient
 * reused by the request methods. The default client allows 30 s to connect, 120 s per read and 60
 * s per write. It follows redirects, including between HTTP and HTTPS, so downloads answered with
 * a redirect are read from their final location.
 */
class GitHubService(
    internal val preferencesManager: PreferencesManager,
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
) {
    /**
     * Content type for the JSON bodies sent by createBranch (POST) and commitAndPushFile (PUT).
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * One Actions job as built by fetchWorkflowJobsInternal. jobConclusion is null when the API
     * sends null or a blank string. Each stepsSummary entry reads "[conclusion-or-status] step
     * name", and failedStepName is the first step whose conclusion is failure.
     */
    data class WorkflowJobStepLog(
        val jobId: Long = 0,
        val jobName: String,
        val jobStatus: String,
        val jobConclusion: String? = null,
        val stepsSummary: List<String>,
        val failedStepName: String? = null
    )

    /**
     * One workflow run with its jobs, built by getLatestWorkflowRunStatus. conclusion is null
     * whenever the API sent null or a blank value, so a null here does not tell a failed run from
     * one that has not finished.
     */
    data class GitHubWorkflowRunStatus(
        val runId: Long,
        val name: String,
        val status: String,
        val conclusion: String?,
        val htmlUrl: String,
        val headBranch: String = "",
        val createdAt: String = "",
        val jobs: List<WorkflowJobStepLog> = emptyList()
    ) {
        // Prefers a job that failed outright or has a failing step. If none exists and the run has
        // any non-success conclusion, the first job stands in. For example, a "cancelled" run with
        // no failing job returns jobs[0], while a "success" or null conclusion with no failing job
        // returns null. A null jobConclusion compares unequal to "failure" rather than throwing.
        fun getFailedJob(): WorkflowJobStepLog? = jobs.find { it.jobConclusion.equals("failure", true) || it.failedStepName != null } ?: if (!conclusion.isNullOrBlank() && !conclusion.equals("success", true)) jobs.firstOrNull() else null
    }

    fun parseRepoInput(input: String): Pair<String, String>? {
        val cleanInput = input.trim().removeSuffix(".git").removeSuffix("/")
        val path = when {
            cleanInput.startsWith("http://") || cleanInput.startsWith("https://") -> {
                val afterProtocol = cleanInput.substringAfter("://")
                val split = afterProtocol.split("/").filter { it.isNotBlank() }
                if (split.size >= 3 && split[0].contains("github.com", ignoreCase = true)) {
                    "${split[1]}/${split[2]}"
                } else {
                    null
                }
            }
            else -> cleanInput
        } ?: return null

        // Empty segments are dropped, so "alice//tool" still parses, but "alice" alone or "a/b/c"
        // returns null.
        val splitPath = path.split("/").filter { it.isNotBlank() }
        return if (splitPath.size == 2) {
            Pair(splitPath[0], splitPath[1])
        } else {
            null
        }
    }

    /**
     * Reads one repository's metadata. It works without a token for public repositories, and
     * missing JSON fields fall back to values built from owner and repo.
     */
    suspend fun getRepositoryInfo(owner: String, repo: String, customToken: String? = null): Result<GitHubRepoInfo> = withContext(Dispatchers.IO) {
        try {
            // A blank customToken falls through to the stored token, and a blank stored token
            // becomes null, so later checks only have to handle null.
            val token = (customToken?.takeIf { it.isNotBlank() } ?: preferencesManager.githubTokenFlow.first()).takeIf { it.isNotBlank() }
            val url = "https://api.github.com/repos/$owner/$repo"
            val requestBuilder = Request.Builder()
                .url(url)
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")

            // Without a token the request goes out anonymously, which is enough for public
            // repositories.
            if (!token.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $token")
            }

            client.newCall(requestBuilder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    // An absent body parses as "{}", so every field below falls back to its
                    // default.
                    val bodyString = response.body?.string() ?: "{}"
                    val json = JSONObject(bodyString)
                    Result.success(
                        GitHubRepoInfo(
                            owner = json.optJSONObject("owner")?.optString("login") ?: owner,
                            name = json.optString("name", repo),
                            fullName = json.optString("full_name", "$owner/$repo"),
                            description = (json.opt("description") as? String)?.ifBlank { null },
                            defaultBranch = json.optString("default_branch", "main"),
                            stars = json.optInt("stargazers_count", 0),
                            isPrivate = json.optBoolean("private", false),
                            htmlUrl = json.optString("html_url", "https://github.com/$owner/$repo")
                        )
                    )
                } else if (response.code == 404 && token.isNullOrBlank()) {
                    // This hint is shown only for an anonymous 404. With a token, a 404 falls
                    // through to the generic HTTP message.
                    Result.failure(Exception("Repository isn't public or doesn't exist. Please verify the URL or set a GitHub token in Preferences to access private repositories."))
                } else if (response.code == 401) {
                    Result.failure(Exception("Authentication failed. Your GitHub token might be expired or invalid."))
                } else {
                    Result.failure(Exception("Failed to fetch repository details: HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            // Network errors, malformed JSON and errors from reading the token flow all end up
            // here as a failure.
            Result.failure(e)
        }
    }

    /**
     * Streams the zipball for a ref into targetDir and returns how many files were written.
     * Existing files at the same relative paths are overwritten, and directory entries are not
     * counted.
     */
    suspend fun downloadAndExtractRepository(
        owner: String,
        repo: String,
        branchOrRef: String? = null,
        targetDir: File,
        customToken: String? = null
    ): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val token = (customToken?.takeIf { it.isNotBlank() } ?: preferencesManager.githubTokenFlow.first()).takeIf { it.isNotBlank() }
            // With no ref given, "HEAD" asks for the repository's default branch.
            val ref = branchOrRef ?: "HEAD"
            val url = "https://api.github.com/repos/$owner/$repo/zipball/$ref"
            
            val requestBuilder = Request.Builder()
                .url(url)
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")

            if (!token.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $token")
            }

            client.newCall(requestBuilder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    // The archive is unpacked straight from the response stream without a
                    // temporary zip file. An absent body gives the "Response body is empty."
                    // failure.
                    response.body?.byteStream()?.use { inputStream ->
                        ZipInputStream(inputStream).use { zipInputStream ->
                            var entry = zipInputStream.nextEntry
                            var count = 0
                            // Kept as the root that every destination must resolve inside.
                            val targetPath = targetDir.absolutePath
                            
                            while (entry != null) {
                                // Directory entries are skipped; the folders a file needs are
                                // created on demand before it is written.
                                if (!entry.isDirectory) {
                                    // Zipball entries are wrapped inside a root directory
                                    // e.g. owner-repo-commit/src/main.kt; strip that root component
                                    val pathSegments = entry.name.split("/").filter { it.isNotEmpty() }
                                    // Keep everything after the first segment (the root folder)
                                    val strippedSegments = if (pathSegments.size > 1) {
                                        // For example, "alice-tool-abc123/src/main.kt" becomes
                                        // src/main.kt. An entry with a single segment is kept as
                                        // it is.
                                        pathSegments.drop(1)
                                    } else {
                                        pathSegments
                                    }
                                    
                                    if (strippedSegments.isNotEmpty()) {
                                        val relativePath = strippedSegments.joinToString("/")
                                        val dest = File(targetDir, relativePath)
                                        
                                        // Security safety check: prevent path traversals
                                        if (dest.canonicalPath.startsWith(File(targetPath).canonicalPath + File.separator)) {
                                            dest.parentFile?.mkdirs()
                                            FileOutputStream(dest).use { fos ->
                                                zipInputStream.copyTo(fos)
                                            }
                                            // Counts only files actually written, so skipped
                                            // entries do not inflate the result.
                                            count++
                                        }
                                    }
                                }
                                // Closes the current entry before moving on, so nextEntry starts
                                // at the following header even if the entry was not read.
                                zipInputStream.closeEntry()
                                entry = zipInputStream.nextEntry
                            }
                            // Can be success(0) when the archive held only directories or only
                            // skipped entries.
                            Result.success(count)
                        }
                    } ?: Result.failure(Exception("Response body is empty."))
                } else if (response.code == 404 && token.isNullOrBlank()) {
                    Result.failure(Exception("Repository isn't public or doesn't exist. Please verify the URL or set a GitHub token."))
                } else {
                    Result.failure(Exception("Failed to download repository: HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Creates branch newBranch pointing at the current head commit of fromBranch and returns
     * newBranch's name. It takes two requests: read the base ref, then create the new ref. A token
     * is required.
     */
    suspend fun createBranch(owner: String, repo: String, newBranch: String, fromBranch: String = "main", customToken: String? = null): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The elvis return exits with a failure before any request when no token is found.
            val token = (customToken?.takeIf { it.isNotBlank() } ?: preferencesManager.githubTokenFlow.first()).takeIf { it.isNotBlank() }
                ?: return@withContext Result.failure(Exception("GitHub token is missing. Please set it in Settings."))
            val cleanOwner = owner.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").firstOrNull()?.takeIf { it.isNotBlank() } ?: owner.trim()
            // For the same URL, the second segment gives "tool". A bare "tool" has no second
            // segment and falls back to the trimmed input, so owner and repo can both be given as
            // full URLs or as plain names.
            val cleanRepo = repo.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").getOrNull(1)?.takeIf { it.isNotBlank() } ?: repo.trim()

            // 1. Get base branch SHA
            val refUrl = "https://api.github.com/repos/$cleanOwner/$cleanRepo/git/refs/heads/$fromBranch"
            val getRefReq = Request.Builder()
                .url(refUrl)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .build()

            // Returning from withContext inside use still closes the response before the failure
            // propagates.
            val baseSha: String = client.newCall(getRefReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val msg = if (resp.code == 404) {
                        "Parent branch '$fromBranch' not found in destination repository $cleanOwner/$cleanRepo."
                    } else {
                        "GitHub API Error: HTTP ${resp.code} (${resp.message})"
                    }
                    return@withContext Result.failure(Exception(msg))
                }
                // A body without an "object" field yields an empty object and therefore an empty
                // SHA, which the blank check below rejects.
                val json = JSONObject(resp.body?.string() ?: "{}")
                val obj: JSONObject = json.optJSONObject("object") ?: JSONObject()
                obj.optString("sha", "")
            }

            if (baseSha.isBlank()) {
                return@withContext Result.failure(Exception("Could not resolve SHA of branch '$fromBranch'."))
            }

            // 2. Create the new branch ref
            val createUrl = "https://api.github.com/repos/$cleanOwner/$cleanRepo/git/refs"
            // The new ref must be written as a full "refs/heads/..." name, and it points at the
            // base branch's commit.
            val createJson = JSONObject().apply {
                put("ref", "refs/heads/$newBranch")
                put("sha", baseSha)
            }
            val createReq = Request.Builder()
                .url(createUrl)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .post(createJson.toString().toRequestBody(jsonMediaType))
                .build()

            client.newCall(createReq).execute().use { createResp ->
                if (createResp.isSuccessful) {
                    // Success returns the requested branch name, not anything read from the
                    // response.
                    return@withContext Result.success(newBranch)
                } else if (createResp.code == 422) {
                    // Branch may already exist (Reference already exists)
                    return@withContext Result.success(newBranch)
                } else {
                    // The raw response body is attached so the API's own error text reaches the
                    // caller.
                    val errBody = createResp.body?.string() ?: "{}"
                    return@withContext Result.failure(Exception("Failed to create branch: HTTP ${createResp.code} $errBody"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Creates or overwrites one file on a branch as its own commit through the contents API. It
     * first looks up the file's current blob SHA, then PUTs the Base64 content together with that
     * SHA when one exists. A token is required.
     */
    suspend fun commitAndPushFile(
        owner: String,
        repo: String,
        filePath: String,
        content: String,
        commitMessage: String,
        branch: String = "main",
        customToken: String? = null
    ): Result<GitHubCommitResult> = withContext(Dispatchers.IO) {
        try {
            val token = (customToken?.takeIf { it.isNotBlank() } ?: preferencesManager.githubTokenFlow.first()).takeIf { it.isNotBlank() }
                ?: return@withContext Result.failure(Exception("GitHub token is missing. Please set it in Settings."))
            val cleanOwner = owner.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").firstOrNull()?.takeIf { it.isNotBlank() } ?: owner.trim()
            val cleanRepo = repo.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").getOrNull(1)?.takeIf { it.isNotBlank() } ?: repo.trim()
            val url = "https://api.github.com/repos/$cleanOwner/$cleanRepo/contents/$filePath"
            
            // First, check if the file exists on the branch to get the SHA
            val getRequest = Request.Builder()
                .url("$url?ref=$branch")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .build()

            // Stays null when the file does not exist yet (404), which makes the PUT below create
            // it; an existing file needs its SHA for the PUT to update it.
            var fileSha: String? = null
            client.newCall(getRequest).execute().use { getResponse ->
                if (getResponse.isSuccessful) {
                    val bodyStr = getResponse.body?.string() ?: "{}"
                    val json = JSONObject(bodyStr)
                    // optString returns "" when the field is missing, and the blank check below
                    // treats that the same as no SHA.
                    fileSha = json.optString("sha")
                } else if (getResponse.code != 404) {
                    // Any error other than 404 stops before writing, so nothing is committed.
                    return@withContext Result.failure(Exception("Failed to fetch file status: HTTP ${getResponse.code}"))
                }
            }

            // Now, put/update the file
            val payload = JSONObject().apply {
                put("message", commitMessage)
                put("branch", branch)
                // Encode content in Base64
                put("content", Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                // The SHA is sent only when a non-blank one was found, so a new file is created
                // without it.
                if (!fileSha.isNullOrBlank()) {
                    put("sha", fileSha)
                }
            }

            val putRequest = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .put(payload.toString().toRequestBody(jsonMediaType))
                .build()

            client.newCall(putRequest).execute().use { putResponse ->
                if (putResponse.isSuccessful) {
                    val bodyStr = putResponse.body?.string() ?: "{}"
                    val json = JSONObject(bodyStr)
                    val commitObj = json.optJSONObject("commit")
                    val contentObj = json.optJSONObject("content")
                    // If the response lacks a commit object, commitSha reads "unknown" and
                    // commitUrl is null; fileSha is null without a content object.
                    Result.success(
                        GitHubCommitResult(
                            commitSha = commitObj?.optString("sha") ?: "unknown",
                            fileSha = contentObj?.optString("sha"),
                            commitUrl = commitObj?.optString("html_url")
                        )
                    )
                } else {
                    // The response body is included so the API's reason for the rejection is
                    // visible.
                    val err = putResponse.body?.string() ?: "{}"
                    Result.failure(Exception("HTTP Error: ${putResponse.code} - $err"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Pushes files one at a time in list order. Each file becomes a separate commit with the same
     * message, so N files produce N commits on the branch rather than one combined commit.
     */
    suspend fun commitAndPushMultipleFiles(
        owner: String,
        repo: String,
        files: List<Pair<String, String>>, // filePath to content pairs
        commitMessage: String,
        branch: String = "main",
        createBranchIfNotExists: Boolean = false,
        baseBranch: String = "main",
        customToken: String? = null
    ): Result<List<GitHubCommitResult>> = withContext(Dispatchers.IO) {
        // Collects results only until the first failure. Files committed before a failure stay on
        // the branch, but their results are dropped from the returned failure.
        val results = mutableListOf<GitHubCommitResult>()
        try {
            // A branch is created only when the flag is set and branch differs from baseBranch;
            // pushing to the base branch itself never creates anything.
            if (createBranchIfNotExists && branch != baseBranch) {
                val branchRes = createBranch(owner, repo, branch, baseBranch, customToken)
                if (branchRes.isFailure) {
                    val err = branchRes.exceptionOrNull()?.message ?: ""
                    // createBranch failures whose message mentions "exists" or "HTTP 422" are let
                    // through, and pushing continues.
                    if (!err.contains("exists", true) && !err.contains("HTTP 422", true)) {
                        return@withContext Result.failure(Exception("Failed to create branch '$branch': $err"))
                    }
                }
            }

            // Sequential on purpose: each call reads the file's current SHA before writing, and
            // later files build on the branch state left by earlier commits.
            for ((path, content) in files) {
                val res = commitAndPushFile(owner, repo, path, content, commitMessage, branch, customToken)
                if (res.isSuccess) {
                    results.add(res.getOrThrow())
                } else {
                    // Abort on the first file that fails
                    return@withContext Result.failure(res.exceptionOrNull() ?: Exception("Failed pushing $path"))
                }
            }
            // An empty files list still succeeds with an empty list, after any branch creation.
            Result.success(results)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Forwards to the overload that takes customToken as its first argument, with the arguments
     * reordered to match.
     */
    suspend fun triggerWorkflowDispatch(
        owner: String,
        repo: String,
        workflowFileName: String,
        ref: String = "main",
        customToken: String? = null
    ): Result<Unit> = triggerWorkflowDispatch(customToken, owner, repo, workflowFileName, ref) // GitHubServiceTriggerWorkflowDispatch.kt

    /**
     * Finds one run of the workflow and returns it with its jobs. The run chosen is the first in
     * the API's list that matches targetBranch and is newer than afterRunId. success(null) means
     * no run matched yet, which is different from a failure.
     */
    suspend fun getLatestWorkflowRunStatus(
        owner: String,
        repo: String,
        workflowFileName: String,
        customToken: String? = null,
        afterRunId: Long? = null,
        targetBranch: String? = null
    ): Result<GitHubWorkflowRunStatus?> = withContext(Dispatchers.IO) {
        try {
            val token = (customToken?.takeIf { it.isNotBlank() } ?: preferencesManager.githubTokenFlow.first()).takeIf { it.isNotBlank() }
                ?: return@withContext Result.failure(Exception("GitHub token is missing. Please set it in Settings."))
            val cleanOwner = owner.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").firstOrNull()?.takeIf { it.isNotBlank() } ?: owner.trim()
            val cleanRepo = repo.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").getOrNull(1)?.takeIf { it.isNotBlank() } ?: repo.trim()
            // Only the first page of 20 runs is searched, so a matching run further back is not
            // found.
            val url = "https://api.github.com/repos/$cleanOwner/$cleanRepo/actions/workflows/$workflowFileName/runs?per_page=20"

            val getRequest = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .build()

            client.newCall(getRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: "{}"
                    val json = JSONObject(bodyStr)
                    // A response without a runs array is treated as no runs, not as an error.
                    val runsArray = json.optJSONArray("workflow_runs") ?: return@withContext Result.success(null)

                    // Retrieve the most recent triggered run matching branch constraints
                    var runJson: JSONObject? = null
                    // Returns the first run that passes both filters, in the order the API lists
                    // them.
                    for (i in 0 until runsArray.length()) {
                        val run = runsArray.getJSONObject(i)
                        
                        // Prevent picking stale workflows from other concurrent builds/branches
                        if (targetBranch != null && !targetBranch.equals("HEAD", true)) {
                            val headBranch = run.optString("head_branch", "")
                            if (headBranch.isNotBlank() && !headBranch.equals(targetBranch, true)) {
                                continue
                            }
                        }
                        
                        val runId = run.optLong("id", 0L)
                        // For example, with afterRunId 500, targetBranch main and runs listed as
                        // 510 (branch dev), 505 (main), 490 (main): 510 fails the branch check, so
                        // 505 is picked. A run with no id (0) is never filtered out by this check.
                        if (afterRunId != null && runId > 0L && runId <= afterRunId) {
                            continue // filter out stale/outdated old runs
                        }
                        runJson = run
                        break
                    }

                    if (runJson == null) {
                        return@withContext Result.success(null)
                    }

                    val runId = runJson.optLong("id", 0L)
                    
                    // Fetch jobs for completely clear failing step inspection
                    val jobs = fetchWorkflowJobsInternal(cleanOwner, cleanRepo, runId, token)

                    // Jobs come from a second request inside fetchWorkflowJobsInternal. If that
                    // request fails, jobs is simply empty and the run status still succeeds.
                    Result.success(
                        GitHubWorkflowRunStatus(
                            runId = runId,
                            name = runJson.optString("name", "workflow"),
                            status = runJson.optString("status", "queued"),
                            conclusion = (runJson.opt("conclusion") as? String)?.takeIf { it.isNotBlank() },
                            htmlUrl = runJson.optString("html_url", "https://github.com/$cleanOwner/$cleanRepo/actions"),
                            headBranch = runJson.optString("head_branch", ""),
                            createdAt = runJson.optString("created_at", ""),
                            jobs = jobs
                        )
                    )
                } else {
                    // An absent error body becomes an empty string rather than "{}".
                    val err = response.body?.string() ?: ""
                    Result.failure(Exception("Failed to query workflow statuses: HTTP ${response.code} - $err"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Blocking and not suspend: it does not switch dispatcher itself and relies on its caller
     * already running on Dispatchers.IO. Any HTTP error, missing array or exception yields an
     * empty list instead of an error.
     */
    internal fun fetchWorkflowJobsInternal(owner: String, repo: String, runId: Long, token: String?): List<WorkflowJobStepLog> {
        return try {
            val jobsUrl = "https://api.github.com/repos/$owner/$repo/actions/runs/$runId/jobs"
            val requestBuilder = Request.Builder()
                .url(jobsUrl)
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")

            if (!token.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $token")
            }

            client.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val bodyStr = response.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                // Returning from inside use closes the response before the empty list goes back.
                val jobsArray = json.optJSONArray("jobs") ?: return emptyList()

                val results = mutableListOf<WorkflowJobStepLog>()
                for (j in 0 until jobsArray.length()) {
                    val jobJson = jobsArray.getJSONObject(j)
                    val jobId = jobJson.optLong("id", 0L)
                    val jobName = jobJson.optString("name", "build")
                    val status = jobJson.optString("status", "queued")
                    // The safe cast maps the JSON null marker to null, and blank values are also
                    // turned into null.
                    val conclusion = (jobJson.opt("conclusion") as? String)?.takeIf { it.isNotBlank() }
                    
                    val stepsArray = jobJson.optJSONArray("steps")
                    val steps = mutableListOf<String>()
                    var failedStep: String? = null
                    if (stepsArray != null) {
                        for (s in 0 until stepsArray.length()) {
                            val stepJson = stepsArray.getJSONObject(s)
                            val stepName = stepJson.optString("name", "step")
                            val stepStatus = stepJson.optString("status", "")
                            // A missing or null step conclusion becomes "", so the summary falls
                            // back to the step's status.
                            val stepConclusion = (stepJson.opt("conclusion") as? String).orEmpty()
                            // For example, "[success] Checkout" for a finished step, or
                            // "[in_progress] Build" when the conclusion is still blank.
                            steps.add("[${stepConclusion.ifBlank { stepStatus }}] $stepName")
                            // Only the first failing step is remembered; later failures appear in
                            // stepsSummary only.
                            if (stepConclusion.equals("failure", true) && failedStep == null) {
                                failedStep = stepName
                            }
                        }
                    }
                    results.add(
                        WorkflowJobStepLog(
                            jobId = jobId,
                            jobName = jobName,
                            jobStatus = status,
                            jobConclusion = conclusion,
                            stepsSummary = steps,
                            failedStepName = failedStep
                        )
                    )
                }
                results
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Fetches actual log text from a failed GitHub Actions job,
     * extracts the compilation error lines (e.g. AAPT, Gradle, Java compiler),
     * and returns only relevant, raw build errors in a clean readable list.
     */
    suspend fun fetchFailedJobLogExcerpt(
        owner: String,
        repo: String,
        jobId: Long,
        customToken: String? = null
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        // Reads the whole job log into memory as one string, then keeps at most 45 error-related
        // lines. The token is optional here.
        try {
            val token = (customToken?.takeIf { it.isNotBlank() } ?: preferencesManager.githubTokenFlow.first()).takeIf { it.isNotBlank() }
            val cleanOwner = owner.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").firstOrNull()?.takeIf { it.isNotBlank() } ?: owner.trim()
            val cleanRepo = repo.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").getOrNull(1)?.takeIf { it.isNotBlank() } ?: repo.trim()
            
            val url = "https://api.github.com/repos/$cleanOwner/$cleanRepo/actions/jobs/$jobId/logs"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .apply {
                    // The Authorization header is added only when a token was found; otherwise the
                    // log is requested anonymously.
                    if (!token.isNullOrBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }
                .build()

            // The client follows redirects, so if the log is served from another location the text
            // is read from there.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("Failed to download logs for failed job $jobId (HTTP ${response.code})"))
                }
                val logText = response.body?.string() ?: ""
                // A missing body becomes "", which the extractor turns into an empty list.
                Result.success(extractRelevantBuildErrorLines(logText, maxLines = 45))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Filters and isolates lines corresponding to actual compiler or task-run build failures.
     */
    internal fun extractRelevantBuildErrorLines(rawLogs: String, maxLines: Int = 45): List<String> {
        // A blank log returns an empty list before any regex work.
        if (rawLogs.isBlank()) return emptyList()
        
        // Strips ANSI color and cursor escape sequences so trigger matching sees plain text.
        val ansiRegex = Regex("\\u001B\\[[0-9;]*[a-zA-Z]")
        // Removes a leading ISO-style UTC timestamp (date, "T", time with fraction, "Z") plus one
        // following whitespace, so triggers that use startsWith still match.
        val tsPrefixRegex = Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d+Z\\s?")
        
        // Lines are cleaned but never removed here, so indices stay aligned with the original log
        // for the context windows.
        val lines = rawLogs.lines().map { line ->
            line.replace(ansiRegex, "").replace(tsPrefixRegex, "").trimEnd()
        }

        // A set, so overlapping context windows around nearby matches do not repeat lines.
        val matchIndices = mutableSetOf<Int>()
        val errorTriggers = listOf(
            "FAILURE:", "* What went wrong:",
            "Execution failed for task", "e: file://", "e: ",
            "error:", "Unresolved reference", "SyntaxError", 
            "Manifest merger failed", "AAPT:", "Task 'assembleDebug' not found",
            "Could not resolve", "BUILD FAILED", "Exception", "##[error]"
        )

        for ((idx, line) in lines.withIndex()) {
            // "e: " must start the line and is case-sensitive, so "Done: ok" does not match. Every
            // other trigger matches anywhere in the line, ignoring case.
            if (errorTriggers.any { if (it == "e: ") line.startsWith(it) else line.contains(it, ignoreCase = true) }) {
                // Mark this line with one line before it and up to three lines after it for context
                val start = (idx - 1).coerceAtLeast(0)
                val end = (idx + 3).coerceAtMost(lines.lastIndex)
                for (i in start..end) {
                    matchIndices.add(i)
                }
            }
        }

        val errorLines = if (matchIndices.isNotEmpty()) {
            // Sorting restores log order after the set, and blank lines inside the windows are
            // dropped.
            matchIndices.sorted().mapNotNull { idx -> lines[idx].takeIf { it.isNotBlank() } }
        } else {
            // Fall back to the last non-blank lines when nothing matched
            lines.filter { it.isNotBlank() }.takeLast(maxLines)
        }

        // When more than maxLines remain, the latest ones are kept, since those are closest to
        // where the build stopped.
        return errorLines.takeLast(maxLines)
    }

    /**
     * Finds one artifact of a run, downloads its zip, and writes the first entry ending in ".apk"
     * to destinationApk. The existing file is overwritten, and the same File is returned. A token
     * is required.
     */
    suspend fun downloadApkArtifactFromRun(
        owner: String,
        repo: String,
        runId: Long,
        destinationApk: File,
        customToken: String? = null
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            val token = (customToken?.takeIf { it.isNotBlank() } ?: preferencesManager.githubTokenFlow.first()).takeIf { it.isNotBlank() }
                ?: return@withContext Result.failure(Exception("GitHub token is missing. Please set it in Settings."))
            val cleanOwner = owner.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").firstOrNull()?.takeIf { it.isNotBlank() } ?: owner.trim()
            val cleanRepo = repo.trim().removePrefix("https://github.com/").removeSuffix(".git").removeSuffix("/").split("/").getOrNull(1)?.takeIf { it.isNotBlank() } ?: repo.trim()

            // GET artifacts
            val artifactsUrl = "https://api.github.com/repos/$cleanOwner/$cleanRepo/actions/runs/$runId/artifacts"
            val artifactsReq = Request.Builder()
                .url(artifactsUrl)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .build()

            client.newCall(artifactsReq).execute().use { artResp ->
                if (!artResp.isSuccessful) {
                    return@withContext Result.failure(Exception("Failed to list artifacts: HTTP ${artResp.code}"))
                }
                val artResBody = artResp.body?.string() ?: "{}"
                val artJson = JSONObject(artResBody)
                // A response without an artifacts array fails right away.
                val artArray = artJson.optJSONArray("artifacts") ?: return@withContext Result.failure(Exception("No artifacts found."))

                // Look for apk-debug artifact preferably
                var downloadUrl: String? = null
                for (i in 0 until artArray.length()) {
                    val art = artArray.getJSONObject(i)
                    val name = art.optString("name", "")
                    // The first artifact whose name contains "apk" or "debug" (any case) wins,
                    // even if a later one would fit better.
                    if (name.contains("apk", ignoreCase = true) || name.contains("debug", ignoreCase = true)) {
                        downloadUrl = art.optString("archive_download_url")
                        break
                    }
                }
                
                // With no name match, the first artifact in the list is used instead.
                if (downloadUrl.isNullOrBlank()) {
                    downloadUrl = artArray.getJSONObject(0).optString("archive_download_url")
                }

                if (downloadUrl.isNullOrBlank()) {
                    return@withContext Result.failure(Exception("Could not find artifact download URL."))
                }

                // Download ZIP artifact
                val downloadReq = Request.Builder()
                    .url(downloadUrl)
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github.v3+json")
                    .header("User-Agent", "OpenCodex-Android-IDE")
                    .build()

                // The archive URL comes from the API response. The same token and headers are
                // sent, and redirects are followed to the actual file.
                client.newCall(downloadReq).execute().use { downResp ->
                    if (!downResp.isSuccessful) {
                        return@withContext Result.failure(Exception("Failed to download artifact ZIP: HTTP ${downResp.code}"))
                    }
                    downResp.body?.byteStream()?.use { bodyStream ->
                        ZipInputStream(bodyStream).use { zis ->
                            var entry = zis.nextEntry
                            while (entry != null) {
                                // The match is case-sensitive, and only the first APK entry is
                                // extracted; any others are ignored.
                                if (entry.name.endsWith(".apk")) {
                                    destinationApk.parentFile?.mkdirs()
                                    FileOutputStream(destinationApk).use { fos ->
                                        zis.copyTo(fos)
                                    }
                                    // Returning from inside the nested use blocks closes the zip
                                    // stream, the body stream and the response.
                                    return@withContext Result.success(destinationApk)
                                }
                                entry = zis.nextEntry
                            }
                        }
                    }
                    // Also reached when the body is absent, since the safe calls skip extraction
                    // entirely.
                    Result.failure(Exception("APK file not found inside downloaded artifact."))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
