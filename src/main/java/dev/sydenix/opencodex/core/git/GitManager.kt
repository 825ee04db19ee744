/*
 * Implements a small local version-control store inside a project's .git folder. initRepository
 * lays out the folders and HEAD, commit turns files into content-addressed objects and moves
 * refs/heads/main, and getRepositoryStatus and getCommitHistory read those objects back. Every
 * object is stored as zlib-deflated "<type> <size>\0<content>" and named by the SHA-1 hex of those
 * uncompressed bytes. Trees are written as text lines "mode path hash", and readCommitTree parses
 * exactly that form. The class keeps no state between calls, and each method reads the disk
 * afresh.
 */
package dev.sydenix.opencodex.core.git

import dev.sydenix.opencodex.domain.model.GitCommit
import dev.sydenix.opencodex.domain.model.GitFileChange
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.GitStatusType
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Minimal Git engine built on java.util.zip.
 * Creates, parses, and writes Git objects (blobs, trees, commits).
 */
class GitManager {

    /**
     * One line of a tree object; commit always gives it mode "100644", both for new blobs and for
     * entries copied from HEAD's tree.
     */
    data class TreeEntry(val mode: String, val path: String, val hash: String)

    /**
     * Verifies if a directory contains a Git repository.
     */
    suspend fun isGitRepository(projectDir: File): Boolean = withContext(Dispatchers.IO) {
        val gitDir = File(projectDir, ".git")
        /**
         * The check runs on Dispatchers.IO because it touches the file system; a plain file named
         * .git returns false.
         */
        gitDir.exists() && gitDir.isDirectory
    }

    /**
     * Initializes a fresh Git repository structure.
     */
    suspend fun initRepository(projectDir: File): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val gitDir = File(projectDir, ".git")
            if (gitDir.exists()) {
                // An existing .git is left untouched, including any HEAD, config or objects
                // already in it.
                return@withContext Result.success(Unit)
            }

            // Create standard Git directory hierarchy
            gitDir.mkdirs()
            // The mkdirs results are ignored; if a folder could not be made, the writeText calls
            // below throw and the catch turns that into a failed Result.
            File(gitDir, "objects").mkdirs()
            File(gitDir, "refs/heads").mkdirs()

            // Initialize HEAD pointer
            File(gitDir, "HEAD").writeText("ref: refs/heads/main\n")
            
            // Write standard Git configuration file
            val configContent = """
                [core]
                    repositoryformatversion = 0
                    filemode = false
                    bare = false
            """.trimIndent()
            // HEAD now names refs/heads/main, but that ref file only appears on the first commit,
            // so until then getHeadCommitHash returns null.
            File(gitDir, "config").writeText(configContent)

            // Create default .gitignore if it doesn't exist
            val gitIgnore = File(projectDir, ".gitignore")
            if (!gitIgnore.exists()) {
                val gitIgnoreContent = ".git/\nbuild/\n.gradle/\n*.log\n"
                // An existing .gitignore is never overwritten, so a user's rules survive
                // re-initialisation.
                gitIgnore.writeText(gitIgnoreContent)
            }

            Result.success(Unit)
        } catch (e: Exception) {
            // All I/O errors come back as Result.failure rather than being thrown to the caller.
            Result.failure(e)
        }
    }

    /**
     * Analyzes the working directory to generate git status breakdowns.
     * Compares git tree objects from HEAD with physical file contents.
     */
    suspend fun getRepositoryStatus(
        projectDir: File,
        stagedPaths: Set<String>
    ): GitRepositoryStatus = withContext(Dispatchers.IO) {
        val gitDir = File(projectDir, ".git")
        if (!gitDir.exists()) {
            return@withContext GitRepositoryStatus(isInitialized = false)
        }

        // Status uses the commit that HEAD currently resolves to; a missing or empty ref gives
        // null here.
        val headHash = getHeadCommitHash(gitDir)
        val commits = getCommitHistory(projectDir)
        // The ignore matcher is built once here and reused for every file in the loop.
        val isIgnored = ignoreRules(projectDir)

        // Without a HEAD commit every file counts as new, so it is staged, untracked or ignored.
        val committedFiles = if (headHash != null) {
            readCommitTree(gitDir, headHash)
        } else {
            emptyMap()
        }

        val staged = mutableListOf<GitFileChange>()
        val modified = mutableListOf<GitFileChange>()
        val untracked = mutableListOf<GitFileChange>()

        // Scan working directory files, skipping the .git directory
        val allFiles = projectDir.walkTopDown()
            .filter { it.isFile && !it.absolutePath.contains("/.git/") }
            .toList()

        for (file in allFiles) {
            // Keys are '/'-separated relative paths, the same form commit stores in tree entries,
            // so lookups in committedFiles and stagedPaths line up.
            val relativePath = file.relativeTo(projectDir).path
            val isStaged = stagedPaths.contains(relativePath)
            
            val committedHash = committedFiles[relativePath]
            if (committedHash == null) {
                // Staging wins over ignoring: a staged file that .gitignore matches is still
                // listed as staged.
                if (isStaged) {
                    staged.add(GitFileChange(relativePath, file.absolutePath, GitStatusType.STAGED))
                } else if (!isIgnored(relativePath)) {
                    untracked.add(GitFileChange(relativePath, file.absolutePath, GitStatusType.UNTRACKED))
                }
            } else {
                // Compute hash of current file on disk
                val content = file.readBytes()
                // computeBlobHash gives the name writeBlobObject would give the same bytes, so
                // equal hashes mean the file is unchanged since HEAD without reading the stored
                // blob.
                val blobHash = computeBlobHash(content)
                if (blobHash != committedHash) {
                    if (isStaged) {
                        staged.add(GitFileChange(relativePath, file.absolutePath, GitStatusType.STAGED))
                    } else {
                        // Ignore rules are not checked here, so a tracked file that is now ignored
                        // still shows as modified.
                        modified.add(GitFileChange(relativePath, file.absolutePath, GitStatusType.MODIFIED))
                    }
                }
            }
        }

        // Only files present on disk are classified; a path in HEAD's tree with no file is not
        // reported, and the branch name is fixed rather than read from HEAD.
        GitRepositoryStatus(
            isInitialized = true,
            currentBranch = "main",
            stagedFiles = staged,
            modifiedFiles = modified,
            untrackedFiles = untracked,
            commits = commits
        )
    }

    /**
     * Commits the staged files, or all files that .gitignore leaves when nothing is staged, writing
     * zlib-compressed git objects (blob, tree, commit) into .git/objects and
     * updating refs/heads/main.
     */
    suspend fun commit(
        projectDir: File,
        message: String,
        authorName: String = "OpenCodex Developer",
        authorEmail: String = "committer@placeholder.example",
        stagedPaths: Set<String>
    ): Result<GitCommit> = withContext(Dispatchers.IO) {
        try {
            val gitDir = File(projectDir, ".git")
            if (!gitDir.exists()) {
                return@withContext Result.failure(IllegalStateException("Repository not initialized."))
            }

            // The order of entries decides the tree bytes and so the tree hash, since nothing
            // sorts them: HEAD's kept entries come first, then the committed files.
            val treeItems = mutableListOf<TreeEntry>()
            
            // Collect files to track
            val pathsToCommit = if (stagedPaths.isNotEmpty()) {
                // Staged paths are relative to projectDir. Deleted files and directories are
                // dropped; the tree also keeps HEAD's other files (below).
                stagedPaths.map { File(projectDir, it) }.filter { it.exists() && it.isFile }
            } else {
                val isIgnored = ignoreRules(projectDir)
                // With nothing staged, every non-ignored file on disk forms the tree, so HEAD
                // files that are missing on disk or now ignored drop out of it.
                projectDir.walkTopDown().filter { it.isFile && !it.absolutePath.contains("/.git/") && !isIgnored(it.relativeTo(projectDir).path) }.toList()
            }

            if (pathsToCommit.isEmpty()) {
                // A staged set whose files have all been deleted also ends here, because those
                // paths were filtered out above.
                return@withContext Result.failure(IllegalStateException("No changes to commit."))
            }

            // A partial commit keeps every other file of HEAD's tree; the staged files replace
            // their own entries.
            if (stagedPaths.isNotEmpty()) {
                // Relative paths are rebuilt from the File objects, so only staged paths that
                // still exist as files replace HEAD entries; a staged path that was deleted keeps
                // its HEAD entry.
                val stagedRel = pathsToCommit.map { it.relativeTo(projectDir).path }.toSet()
                // On the first commit there is no HEAD hash, so the tree holds only the staged
                // files.
                getHeadCommitHash(gitDir)?.let { head ->
                    readCommitTree(gitDir, head).forEach { (path, hash) ->
                        if (path !in stagedRel) treeItems.add(TreeEntry("100644", path, hash))
                    }
                }
            }

            // For each file, write blob object and add to tree items
            for (file in pathsToCommit) {
                val data = file.readBytes()
                // Blob writes are idempotent: an unchanged file maps to an object that already
                // exists and is not rewritten.
                val blobHash = writeBlobObject(gitDir, data)
                val relativePath = file.relativeTo(projectDir).path
                treeItems.add(TreeEntry("100644", relativePath, blobHash))
            }

            // Write tree object
            val treeHash = writeTreeObject(gitDir, treeItems)

            // Read parent commit (HEAD)
            val parentHash = getHeadCommitHash(gitDir)

            // Build commit object text
            val timestampSec = System.currentTimeMillis() / 1000
            // The header lines must come before the single blank line; parseCommitObject treats
            // everything after the first empty line as the message.
            val commitContent = buildString {
                append("tree $treeHash\n")
                if (parentHash != null) {
                    append("parent $parentHash\n")
                }
                // Seconds since the epoch with a fixed +0000 offset, the form parseCommitObject's
                // regex reads back.
                append("author $authorName <$authorEmail> $timestampSec +0000\n")
                append("committer $authorName <$authorEmail> $timestampSec +0000\n")
                append("\n")
                append(message.trim())
                append("\n")
            }

            // The commit hash covers the tree hash, parent hash, author line and timestamp, so two
            // commits of the same tree made in different seconds get different names.
            val commitHash = writeGitObject(gitDir, "commit", commitContent.toByteArray())

            // Update the main branch reference
            val refFile = File(gitDir, "refs/heads/main")
            refFile.parentFile?.mkdirs()
            // Writing the ref is what moves HEAD forward, because HEAD holds "ref:
            // refs/heads/main" after initRepository.
            refFile.writeText(commitHash + "\n")

            // Append to logs/HEAD
            val logFile = File(gitDir, "logs/HEAD")
            logFile.parentFile?.mkdirs()
            // The first commit records forty zeros as its previous hash, and the log line uses the
            // untrimmed message, unlike the commit object.
            val logLine = "${parentHash ?: "0000000000000000000000000000000000000000"} $commitHash $authorName <$authorEmail> $timestampSec +0000\tcommit: $message\n"
            logFile.appendText(logLine)

            Result.success(
                GitCommit(
                    hash = commitHash,
                    author = authorName,
                    email = authorEmail,
                    timestamp = timestampSec * 1000,
                    message = message,
                    parentHash = parentHash,
                    filesChangedCount = pathsToCommit.size
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Retrieves commit history by walking the HEAD commit chain.
     */
    suspend fun getCommitHistory(projectDir: File): List<GitCommit> = withContext(Dispatchers.IO) {
        val gitDir = File(projectDir, ".git")
        if (!gitDir.exists()) return@withContext emptyList()

        val commits = mutableListOf<GitCommit>()
        var currentHash = getHeadCommitHash(gitDir)
        val maxHistory = 50

        // The walk stops at 50 commits, at a hash that is not 40 characters, or at the root
        // commit, whose parsed parent is null.
        while (currentHash != null && currentHash.length == 40 && commits.size < maxHistory) {
            // An object that is missing or fails to inflate ends the history quietly instead of
            // failing the call.
            val objData = readGitObject(gitDir, currentHash) ?: break
            val commit = parseCommitObject(currentHash, objData)
            commits.add(commit)
            currentHash = commit.parentHash
        }

        commits
    }

    // --- Core Git Internals & Binary I/O ---

    /**
     * Matches a project-relative path against the project's .gitignore: "name/" matches a folder
     * anywhere, a rule with an inner slash matches from the root, any other rule matches a file
     * or folder name; "*" stands for any run of characters within one name.
     */
    private fun ignoreRules(projectDir: File): (String) -> Boolean {
        val gitIgnore = File(projectDir, ".gitignore")
        val rules = if (gitIgnore.isFile) gitIgnore.readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("!") } else emptyList()
        return { relativePath ->
            val parts = relativePath.split('/')
            rules.any { rule ->
                val dirOnly = rule.endsWith("/")
                val pattern = rule.trim('/')
                // Each '*' becomes "[^/]*" and the rest is matched literally; "*.log" splits into
                // "" and ".log" and matches "app.log" but not "a/b.log" as one name.
                val regex = Regex(pattern.split('*').joinToString("[^/]*") { Regex.escape(it) })
                // n names of the path are tested: the first n joined, or the nth alone.
                (1..parts.size).any { n ->
                    (n < parts.size || !dirOnly) &&
                        regex.matches(if (pattern.contains('/')) parts.take(n).joinToString("/") else parts[n - 1])
                }
            }
        }
    }

    internal fun getHeadCommitHash(gitDir: File): String? {
        val headFile = File(gitDir, "HEAD")
        if (!headFile.exists()) return null

        // HEAD is either "ref: <path>" resolved through that file, or a hash stored directly;
        // neither form is checked for being 40 hex characters here.
        val headContent = headFile.readText().trim()
        return if (headContent.startsWith("ref: ")) {
            val refPath = headContent.removePrefix("ref: ").trim()
            val refFile = File(gitDir, refPath)
            if (refFile.exists()) {
                refFile.readText().trim()
            } else {
                null
            }
        } else {
            if (headContent.isNotBlank()) headContent else null
        }
    }

    internal fun parseCommitObject(hash: String, dataBytes: ByteArray): GitCommit {
        var parent: String? = null
        var author = "Developer"
        var authorEmail = "committer@placeholder.example"
        // Defaults stand in when the author line is missing or unparsable, so the timestamp falls
        // back to the time of parsing.
        var timestampMs = System.currentTimeMillis()

        val text = String(dataBytes)
        var inBody = false
        val messageLines = mutableListOf<String>()

        // Commits written by commit() end in "\n", so the split leaves an empty last line that
        // trim removes from the message.
        for (line in text.split("\n")) {
            if (inBody) {
                messageLines.add(line)
                continue
            }

            // The first empty line ends the headers; later empty lines belong to the message.
            if (line.isEmpty()) {
                inBody = true
                continue
            }

            if (line.startsWith("parent ")) {
                parent = line.removePrefix("parent ").trim()
            } else if (line.startsWith("author ")) {
                val seg = line.removePrefix("author ").trim()
                // Parse seg format: "Name <email> timestampSec +0000"
                val m = Regex("^(.+?)\\s+<([^>]+)>\\s+(\\d+)").find(seg)
                if (m != null) {
                    author = m.groupValues[1]
                    authorEmail = m.groupValues[2]
                    val tSec = m.groupValues[3].toLongOrNull()
                    if (tSec != null) {
                        timestampMs = tSec * 1000
                    }
                } else {
                    val parts = seg.split(" ")
                    // Without a matching email part, only the first space-separated word becomes
                    // the author.
                    if (parts.isNotEmpty()) author = parts[0]
                }
            }
        }
        val message = messageLines.joinToString("\n").trim()

        return GitCommit(
            hash = hash,
            author = author,
            email = authorEmail,
            timestamp = timestampMs,
            message = message.ifEmpty { "Commit $hash" },
            parentHash = parent
        )
    }

    internal fun readCommitTree(gitDir: File, commitHash: String): Map<String, String> {
        val commitData = readGitObject(gitDir, commitHash) ?: return emptyMap()
        val text = String(commitData)
        // Only the commit's "tree" line is used; any parent lines are irrelevant to this lookup.
        val treeLine = text.lines().firstOrNull { it.startsWith("tree ") } ?: return emptyMap()
        val treeHash = treeLine.removePrefix("tree ").trim()

        val treeData = readGitObject(gitDir, treeHash) ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        
        // Trees store line entries of format: "100644 filePath blobHash"
        val treeText = String(treeData)
        for (line in treeText.lines()) {
            val cleaned = line.trim()
            val firstSpace = cleaned.indexOf(' ')
            val lastSpace = cleaned.lastIndexOf(' ')
            if (firstSpace > 0 && lastSpace > firstSpace + 1) {
                // Taking the text between the first and last space keeps paths with spaces whole:
                // "100644 a b.txt <hash>" gives path "a b.txt".
                val path = cleaned.substring(firstSpace + 1, lastSpace)
                val hash = cleaned.substring(lastSpace + 1)
                if (hash.length == 40) {
                    // Lines whose last field is not 40 characters are skipped; if a path repeats,
                    // the later line wins.
                    result[path] = hash
                }
            }
        }
        return result
    }

    internal fun writeBlobObject(gitDir: File, data: ByteArray): String {
        return writeGitObject(gitDir, "blob", data)
    }

    internal fun writeTreeObject(gitDir: File, entries: List<TreeEntry>): String {
        val treeBuilder = StringBuilder()
        for (entry in entries) {
            // Paths are written raw, so a path containing a newline would split into separate
            // lines when read back.
            treeBuilder.append("${entry.mode} ${entry.path} ${entry.hash}\n")
        }
        val treeBytes = treeBuilder.toString().toByteArray()
        return writeGitObject(gitDir, "tree", treeBytes)
    }

    internal fun writeGitObject(gitDir: File, type: String, content: ByteArray): String {
        // Build Git format header: "<type> <size>\u0000<content>"
        val header = "$type ${content.size}\u0000".toByteArray()
        // Hashing header plus content, not content alone, is what makes computeBlobHash agree with
        // the names stored here.
        val fullData = header + content

        val hash = computeSha1(fullData)
        // A hash "ab12…" is stored as objects/ab/12…, using 2 and 38 characters.
        val folderName = hash.substring(0, 2)
        val fileName = hash.substring(2)

        val objDir = File(gitDir, "objects/$folderName")
        objDir.mkdirs()

        val objFile = File(objDir, fileName)
        // Names come from content, so an existing file already holds these bytes and is skipped.
        if (!objFile.exists()) {
            // Compress using DeflaterOutputStream
            val compressedBytes = ByteArrayOutputStream().use { baos ->
                DeflaterOutputStream(baos).use { dos ->
                    dos.write(fullData)
                }
                // The bytes are taken only after DeflaterOutputStream closes, because closing
                // flushes the final compressed block.
                baos.toByteArray()
            }
            objFile.writeBytes(compressedBytes)
        }

        return hash
    }

    internal fun readGitObject(gitDir: File, hash: String): ByteArray? {
        // The length check guards the substring calls and rejects malformed parents and refs
        // before any file access.
        if (hash.length != 40) return null
        val folderName = hash.substring(0, 2)
        val fileName = hash.substring(2)

        val objFile = File(gitDir, "objects/$folderName/$fileName")
        if (!objFile.exists()) return null

        return try {
            InflaterInputStream(objFile.inputStream()).use { iis ->
                val rawUncompressed = iis.readBytes()
                // Strip Git header up to and including the null byte '\u0000'
                val nullIdx = rawUncompressed.indexOf(0.toByte())
                if (nullIdx != -1) {
                    // Everything through the first zero byte is the "<type> <size>" header; the
                    // type is discarded, so callers must already know what kind of object they
                    // asked for.
                    rawUncompressed.copyOfRange(nullIdx + 1, rawUncompressed.size)
                } else {
                    rawUncompressed
                }
            }
        } catch (e: Exception) {
            // A corrupt or non-zlib file yields null, which callers treat the same as a missing
            // object.
            null
        }
    }

    internal fun computeBlobHash(data: ByteArray): String {
        val header = "blob ${data.size}\u0000".toByteArray()
        val fullData = header + data
        // Hashes the blob form without writing anything, for comparing working files with stored
        // blobs.
        return computeSha1(fullData)
    }

    private fun computeSha1(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val hashBytes = digest.digest(data)
        // "%02x" gives two lowercase hex digits per byte, so the 20-byte digest becomes the
        // 40-character name that the length checks expect.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
