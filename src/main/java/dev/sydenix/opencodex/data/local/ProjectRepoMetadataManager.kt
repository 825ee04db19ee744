/*
 * Keeps one JSON record per project that links it to an owner/repo string and a branch, and stores
 * a SHA-256 hash for each relative file path as a baseline. Linking either scans the project tree
 * for a fresh baseline or keeps the old one when the repo is unchanged, and recordPushSuccess
 * folds the hashes of pushed content back in. collectProjectFilesForPush reads that record, walks
 * the tree while skipping ignored directories and files over 2 MiB, and marks a file changed when
 * it is a dirty tab, is git-changed, or differs from the baseline. All disk work runs on
 * Dispatchers.IO, and load and save swallow errors.
 */
package dev.sydenix.opencodex.data.local

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Per-project repo linking metadata + file state tracking for push.
 *
 * Stores in: filesDir/project_meta/{projectId}.json
 */
class ProjectRepoMetadataManager(private val context: Context) {

    /**
     * Created when the manager is built; the result of mkdirs is not checked, so a failure only
     * shows up later as failed reads and writes.
     */
    val metaDir = File(context.filesDir, "project_meta").also { if (!it.exists()) it.mkdirs() }

    /**
     * Both tree walks skip directories with these names below the root, but the root itself is
     * always entered whatever its name.
     */
    private val ignoredDirs = setOf(
        ".git", ".gradle", "build", ".idea", "node_modules", ".cxx", ".externalNativeBuild"
    )

    private fun metaFile(projectId: String): File {
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "my app/1" gives "my_app_1"; a blank result falls back to "default".
        val safe = projectId.replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "default" }
        return File(metaDir, "$safe.json")
    }

    // ---- load / save ----

    suspend fun loadMetadata(projectId: String): ProjectRepoMetadata? = withContext(Dispatchers.IO) {
        val file = metaFile(projectId)
        // A missing file gives null, the same result as a file that cannot be parsed.
        if (!file.exists()) return@withContext null
        try {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            val hashes = mutableMapOf<String, String>()
            json.optJSONObject("baselineHashes")?.let { hashesJson ->
                val keys = hashesJson.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // A value that is not a string is stored as its text form; a value that cannot
                    // be read becomes "".
                    hashes[k] = hashesJson.optString(k, "")
                }
            }
            ProjectRepoMetadata(
                projectId = json.optString("projectId", projectId),
                linkedOwnerRepo = json.optString("linkedOwnerRepo", ""),
                defaultBranch = json.optString("defaultBranch", "main").ifBlank { "main" },
                baselineHashes = hashes,
            )
        } catch (_: Exception) {
            // Any read or parse error gives null, so callers treat a corrupt record as no record.
            null
        }
    }

    suspend fun saveMetadata(metadata: ProjectRepoMetadata) = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("projectId", metadata.projectId)
                put("linkedOwnerRepo", metadata.linkedOwnerRepo.trim())
                put("defaultBranch", metadata.defaultBranch.ifBlank { "main" })
                val hashesJson = JSONObject()
                for ((k, v) in metadata.baselineHashes) hashesJson.put(k, v)
                put("baselineHashes", hashesJson)
            }
            // Rewrites the whole file with an indent of 2; any write error is silently dropped.
            metaFile(metadata.projectId).writeText(json.toString(2), Charsets.UTF_8)
        } catch (_: Exception) {}
    }

    // ---- linking ----

    /**
     * Save repo link + compute & store current file hashes as baseline.
     */
    suspend fun saveRepoLinkAndBaseline(
        projectId: String,
        projectRoot: File,
        ownerRepo: String,
        branch: String = "main",
    ) = withContext(Dispatchers.IO) {
        // The scan hashes raw file bytes, while collection hashes UTF-8 text. The two match for
        // files that decode cleanly as UTF-8; other files look changed.
        val hashes = scanProjectHashes(projectRoot)
        saveMetadata(
            ProjectRepoMetadata(
                projectId = projectId,
                linkedOwnerRepo = ownerRepo.trim(),
                defaultBranch = branch.ifBlank { "main" },
                baselineHashes = hashes,
            )
        )
    }

    /**
     * Save repo link for push. Preserves baseline if same repo.
     */
    suspend fun saveRepoLinkForPush(
        projectId: String,
        ownerRepo: String,
        branch: String = "main",
    ) = withContext(Dispatchers.IO) {
        val existing = loadMetadata(projectId)
        // Both sides are trimmed and compared ignoring case. With no record the left side is "",
        // which matches only a blank ownerRepo.
        val sameRepo = existing?.linkedOwnerRepo.orEmpty().trim().equals(ownerRepo.trim(), ignoreCase = true)
        saveMetadata(
            ProjectRepoMetadata(
                projectId = projectId,
                linkedOwnerRepo = ownerRepo.trim(),
                defaultBranch = branch.ifBlank { "main" },
                baselineHashes = if (sameRepo) existing?.baselineHashes.orEmpty() else emptyMap(),
            )
        )
    }

    /**
     * Record files that were successfully pushed. Updates baseline hashes
     * for those files so they won't be re-pushed unless changed again.
     */
    suspend fun recordPushSuccess(
        projectId: String,
        ownerRepo: String,
        branch: String,
        pushedFiles: List<Pair<String, String>>, // path -> content
    ) = withContext(Dispatchers.IO) {
        val existing = loadMetadata(projectId)
        val baseline = existing?.baselineHashes.orEmpty().toMutableMap()
        for ((path, content) in pushedFiles) {
            // Keys are normalised so they match the walk's paths, for example "\src\A.kt" becomes
            // "src/A.kt".
            baseline[path.replace('\\', '/').trimStart('/')] = sha256(content.toByteArray())
        }
        saveMetadata(
            ProjectRepoMetadata(
                projectId = projectId,
                linkedOwnerRepo = ownerRepo.trim(),
                defaultBranch = existing?.defaultBranch?.ifBlank { branch } ?: branch.ifBlank { "main" },
                baselineHashes = baseline,
            )
        )
    }

    suspend fun deleteMetadata(projectId: String) = withContext(Dispatchers.IO) {
        try { metaFile(projectId).delete() } catch (_: Exception) {}
    }

    // ---- file collection for push ----

    /**
     * Collect project files for push decision.
     *
     * Priority order:
     * 1. Dirty open tabs in editor → always included
     * 2. Git-changed files → included
     * 3. Files whose hash differs from baseline → included
     *
     * Without a baseline and without git changes, every file is included.
     */
    suspend fun collectProjectFilesForPush(
        projectId: String,
        projectRoot: File,
        openTabsByRelPath: Map<String, Pair<String, Boolean>>,
        gitChangedRelPaths: Set<String>,
    ): ProjectGitHubFilesResult = withContext(Dispatchers.IO) {
        val meta = loadMetadata(projectId)
        val baseline = meta?.baselineHashes.orEmpty()
        // An empty map counts as no baseline, for example when a link scan found no files.
        val hasBaseline = baseline.isNotEmpty()

        val allFiles = LinkedHashMap<String, String>()
        val diffFiles = LinkedHashMap<String, String>()

        // Walk project files
        if (projectRoot.exists() && projectRoot.isDirectory) {
            // sortedBy reads the whole walk before it sorts, so files are added to the maps in
            // lowercase path order.
            projectRoot.walkTopDown()
                .onEnter { dir ->
                    dir == projectRoot || dir.name !in ignoredDirs
                }
                .filter { it.isFile && it.length() <= 2L * 1024 * 1024 }
                .sortedBy { it.relativeTo(projectRoot).path.lowercase(Locale.ROOT) }
                .forEach { file ->
                    val rel = file.relativeTo(projectRoot).path.replace('\\', '/')
                    // Skipped files are filtered only by extension here; the baseline scan does
                    // not apply this filter.
                    if (!isLikelyTextFile(file)) return@forEach
                    val openTab = openTabsByRelPath[rel]
                    // Open-tab text wins over disk content; an unreadable file counts as "".
                    val content = openTab?.first ?: try {
                        file.readText(Charsets.UTF_8)
                    } catch (_: Exception) {
                        ""
                    }
                    allFiles[rel] = content

                    val isDirtyTab = openTab?.second == true
                    val isGitChanged = rel in gitChangedRelPaths
                    val currentHash = sha256(content.toByteArray())
                    // A path missing from the baseline gives null, so it always counts as
                    // differing.
                    val differsFromBaseline = hasBaseline && baseline[rel] != currentHash

                    // With no baseline and no git changes, every file is included. With no
                    // baseline but some git changes, only git-changed files and dirty tabs are
                    // included.
                    if (isDirtyTab || isGitChanged || differsFromBaseline || (!hasBaseline && gitChangedRelPaths.isEmpty())) {
                        diffFiles[rel] = content
                    }
                }
        }

        // Add open tabs that were not found on disk; dirty tabs always count as changed
        for ((rel, pair) in openTabsByRelPath) {
            // This covers tabs whose paths the walk did not yield, including paths filtered out as
            // binary or too large.
            if (rel !in allFiles) allFiles[rel] = pair.first
            // With no baseline, even clean tabs are marked changed.
            if (pair.second || !hasBaseline) diffFiles[rel] = pair.first
        }

        // The maps keep insertion order, so both lists follow the walk's sorted order, followed by
        // any extra tabs.
        return@withContext ProjectGitHubFilesResult(
            changedFiles = diffFiles.toList(),
            allFiles = allFiles.toList(),
            hasBaseline = hasBaseline,
        )
    }

    // ---- helpers ----

    private fun scanProjectHashes(projectRoot: File): Map<String, String> {
        if (!projectRoot.exists() || !projectRoot.isDirectory) return emptyMap()
        val map = mutableMapOf<String, String>()
        projectRoot.walkTopDown()
            .onEnter { dir -> dir == projectRoot || dir.name !in ignoredDirs }
            .filter { it.isFile && it.length() <= 2L * 1024 * 1024 }
            .forEach { file ->
                val rel = file.relativeTo(projectRoot).path.replace('\\', '/')
                // Files that cannot be read are left out of the baseline, so they later count as
                // differing.
                try { map[rel] = sha256(file.readBytes()) } catch (_: Exception) {}
            }
        return map
    }

    private fun isLikelyTextFile(file: File): Boolean {
        val ext = file.extension.lowercase(Locale.ROOT)
        // Only these extensions count as binary; any other extension, or none, is treated as text.
        if (ext in setOf(
                "png", "jpg", "jpeg", "gif", "webp", "ico",
                "apk", "aab", "jar", "zip", "tar", "gz", "7z",
                "so", "dex", "class", "pdf",
                "mp3", "mp4", "ttf", "otf", "woff", "woff2",
                "keystore", "jks", "bin"
            )
        ) return false
        return true
    }

    /**
     * Gives 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
