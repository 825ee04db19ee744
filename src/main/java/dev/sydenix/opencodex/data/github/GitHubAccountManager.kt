package dev.sydenix.opencodex.data.github

import dev.sydenix.opencodex.core.storage.PreferencesManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Handles GitHub sign-in with a personal access token, the stored account profile,
 * and the local commit sign-off configuration.
 */
class GitHubAccountManager(
    private val preferencesManager: PreferencesManager,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Current signed in GitHub user built from the stored profile, or null when no account is linked.
     */
    val currentUserFlow: Flow<GitHubUser?> = combine(
        preferencesManager.githubUsernameFlow,
        preferencesManager.githubNameFlow,
        preferencesManager.githubAvatarUrlFlow,
        preferencesManager.githubBioFlow
    ) { username, name, avatar, bio ->
        if (username.isBlank()) {
            // A blank username means no linked account, whatever the other profile fields hold.
            null
        } else {
            // Repository count, followers and email are read once per emitted profile change
            val repos = preferencesManager.githubPublicReposFlow.first()
            // These are not combined, so a change to them alone does not emit a new user.
            val followers = preferencesManager.githubFollowersFlow.first()
            val email = preferencesManager.githubEmailFlow.first()
            GitHubUser(
                login = username,
                name = name.ifBlank { null },
                avatarUrl = avatar.ifBlank { null },
                bio = bio.ifBlank { null },
                publicRepos = repos,
                followers = followers,
                email = email.ifBlank { null },
                htmlUrl = "https://github.com/$username"
            )
        }
    }

    /**
     * The local signing configuration and commit policy.
     */
    val signingConfigFlow: Flow<GitSigningConfig> = combine(
        preferencesManager.gitSigningEnabledFlow,
        preferencesManager.gitAuthorNameFlow,
        preferencesManager.gitAuthorEmailFlow,
        preferencesManager.gitSigningKeyIdFlow
    ) { enabled, name, email, keyId ->
        GitSigningConfig(enabled, name, email, keyId)
    }

    /**
     * Sign in / Link GitHub account with a personal access token.
     * Validates token and resolves associated profile from GitHub API.
     */
    suspend fun signInWithToken(token: String): Result<GitHubUser> = withContext(Dispatchers.IO) {
        // The trimmed token is checked and stored, so pasted surrounding whitespace never reaches
        // the header or preferences.
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("GitHub token cannot be blank"))
        }

        try {
            val request = Request.Builder()
                .url("https://api.github.com/user")
                .header("Authorization", "Bearer $cleanToken")
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "OpenCodex-Android-IDE")
                .get()
                .build()

            // `use` closes the response on every path, including the early failure return.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A 401 gets its own message because it points at the token rather than the
                    // network.
                    val errorMessage = if (response.code == 401) {
                        "Invalid GitHub token or expired credentials."
                    } else {
                        "GitHub sign-in failed (HTTP ${response.code})"
                    }
                    return@withContext Result.failure(IllegalStateException(errorMessage))
                }

                // A missing body becomes an empty object, so the required "login" read below
                // throws and the catch returns a failure.
                val body = response.body?.string() ?: "{}"
                val json = JSONObject(body)
                val login = json.getString("login")
                val name = (json.opt("name") as? String).orEmpty()
                val avatarUrl = json.optString("avatar_url", "")
                val bio = (json.opt("bio") as? String).orEmpty()
                val repos = json.optInt("public_repos", 0)
                val followers = json.optInt("followers", 0)
                val email = (json.opt("email") as? String).orEmpty()

                // 1. Persist account token & profile info
                preferencesManager.setGitHubCredentials(login, cleanToken)
                preferencesManager.setGitHubProfile(login, name, avatarUrl, bio, repos, followers, email)

                // 2. Auto-update Git author details if fallback author details fields are empty
                val currentSettings = signingConfigFlow.first()
                // Only an empty author name is filled in. An existing author email is kept, and
                // the GitHub email is used only when none is set.
                if (currentSettings.authorName.isBlank() && name.isNotBlank()) {
                    val fallbackEmail = currentSettings.authorEmail.ifBlank { email }
                    preferencesManager.setGitSigningConfig(
                        currentSettings.isSigningEnabled,
                        name,
                        fallbackEmail,
                        currentSettings.signingKeyId
                    )
                }

                return@withContext Result.success(GitHubUser(
                    login = login,
                    name = name.ifBlank { null },
                    avatarUrl = avatarUrl.ifBlank { null },
                    bio = bio.ifBlank { null },
                    publicRepos = repos,
                    followers = followers,
                    email = email.ifBlank { null },
                    htmlUrl = "https://github.com/$login"
                ))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Sign out of the active GitHub account, clearing the stored account data.
     */
    suspend fun signOut(): Unit = withContext(Dispatchers.IO) {
        preferencesManager.clearGitHubAccount()
    }

    /**
     * Update the custom commit author configuration and optional signing key.
     */
    suspend fun updateSigningConfig(
        enabled: Boolean,
        authorName: String,
        authorEmail: String,
        signingKeyId: String
    ): Unit = withContext(Dispatchers.IO) {
        preferencesManager.setGitSigningConfig(enabled, authorName, authorEmail, signingKeyId)
    }

    /**
     * Resolve the actual commit message, appending a Signed-off-by footer and a
     * verified-signature marker line if a signing key ID is set.
     */
    fun signCommitMessage(rawMessage: String, config: GitSigningConfig): String {
        // With signing off, the message is trimmed at both ends and no footer is added.
        if (!config.isSigningEnabled) return rawMessage.trim()

        val authorName = config.authorName.trim()
        val authorEmail = config.authorEmail.trim()

        // There is nothing to sign off with, so the message comes back as in the disabled case.
        if (authorName.isBlank() && authorEmail.isBlank()) {
            return rawMessage.trim()
        }

        // Either half may be missing. An email alone gives "Signed-off-by: <a@x>", and a name
        // alone gives "Signed-off-by: Ada".
        val footerSignOff = if (authorName.isNotBlank() && authorEmail.isNotBlank()) {
            "Signed-off-by: $authorName <$authorEmail>"
        } else if (authorName.isNotBlank()) {
            "Signed-off-by: $authorName"
        } else {
            "Signed-off-by: <$authorEmail>"
        }

        // A whitespace-only key counts as blank, so the trimmed key written into the marker is
        // never empty.
        val footerKeyId = if (config.signingKeyId.isNotBlank()) {
            val keyId = config.signingKeyId.trim()
            // Marker line naming the configured signing key
            "[OpenCodex-Verified-Signature: $keyId]"
        } else {
            null
        }

        // Only trailing whitespace is dropped, so exactly one blank line separates body and
        // footer. For example, "Fix bug\n" with name Ada, email a@x and key K1 becomes "Fix
        // bug\n\nSigned-off-by: Ada <a@x>\n[OpenCodex-Verified-Signature: K1]".
        val body = rawMessage.trimEnd()
        return buildString {
            append(body)
            append("\n\n")
            append(footerSignOff)
            if (footerKeyId != null) {
                append("\n")
                append(footerKeyId)
            }
        }
    }
}
