/*
 * Packs the app's workspace into one zip and unpacks such a zip back onto disk and into settings.
 * writeBackupZip writes backup.json first, then the snippets file if it exists, then every file
 * under projectsDir. exportBackupToStream calls it directly, while exportBackup and
 * createAutoPreUpdateBackup go through exportBackupInternal. restoreBackup walks the entries in
 * stored order and writes snippets and project files at once. It holds backup.json in memory,
 * re-indexes each project it touched, and only then applies the settings through restoreSettings.
 * The public suspend methods switch to Dispatchers.IO themselves, so callers may use any
 * dispatcher.
 */
package dev.sydenix.opencodex.data.local

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.storage.SnippetManager
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A backup is one zip: backup.json (date, note and settings), code_snippets.json and every project
 * under projects/<name>/. The free-AI pass is not in it: only the ad reward grants one.
 */
class WorkspaceBackupManager(
    private val context: Context,
    private val localProjectManager: LocalProjectManager,
    private val projectFileRepository: ProjectFileRepository,
    private val preferencesManager: PreferencesManager,
    private val snippetManager: SnippetManager
) {
    /**
     * Providers whose key lists restoreSettings reads back, in this order. A provider missing here
     * is skipped on restore even if backup.json holds keys for it. settingsJson writes the same
     * four names.
     */
    private val keyProviders = listOf(AiProvider.OPENROUTER, AiProvider.GEMINI, AiProvider.OPENAI, AiProvider.ANTHROPIC)
    private val snippetsFile get() = File(context.filesDir, "code_snippets.json")
    /**
     * One fixed path shared by createAutoPreUpdateBackup and restorePreUpdateBackup, under a
     * backups folder in filesDir rather than in cacheDir.
     */
    private val preUpdateBackupFile get() = File(context.filesDir, "backups/pre_update_backup.zip")

    /**
     * Minute precision with a 24-hour clock, and Locale.US keeps the digits ASCII whatever the
     * device locale. Used for backupDate and for the stored pre-update backup time.
     */
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

    // In cacheDir, which the FileProvider serves for the share.
    suspend fun exportBackup(): Result<File> = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "backups").apply { mkdirs() }
        // Second precision, so two exports within the same second get the same file name in the
        // same folder.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        exportBackupInternal(File(dir, "opencodex_backup_$stamp.zip"), "manual")
    }

    /**
     * Writes into a stream the caller opened and must close, because writeBackupZip finishes the
     * zip but leaves the stream open. Any exception becomes Result.failure.
     */
    suspend fun exportBackupToStream(out: OutputStream): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            writeBackupZip(out, "manual")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The tag is folded into the note, so tag v2 gives "pre-update v2". setPreUpdateBackupTime
     * runs only when the export succeeded, so a failed attempt leaves the stored time unchanged.
     */
    suspend fun createAutoPreUpdateBackup(tag: String): Result<File> = withContext(Dispatchers.IO) {
        preUpdateBackupFile.parentFile?.mkdirs()
        exportBackupInternal(preUpdateBackupFile, "pre-update $tag").onSuccess {
            preferencesManager.setPreUpdateBackupTime(now())
        }
    }

    suspend fun restorePreUpdateBackup(): Result<BackupRestoreSummary> = withContext(Dispatchers.IO) {
        // Checked first so a missing file yields this failure message instead of a
        // FileNotFoundException from inputStream.
        if (!preUpdateBackupFile.exists()) return@withContext Result.failure(IllegalStateException("No pre-update backup found"))
        // use closes the file stream after restoreBackup returns, whether it succeeded or not.
        preUpdateBackupFile.inputStream().use { restoreBackup(it) }
    }

    fun createShareIntent(file: File): Intent {
        // The authority must match the one the FileProvider is declared with, and getUriForFile
        // throws IllegalArgumentException for a file outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Entry order is backup.json, code_snippets.json, then project files. restoreBackup does not
     * depend on this order because it keeps backup.json until its loop ends.
     */
    internal suspend fun writeBackupZip(out: OutputStream, note: String) {
        val zip = ZipOutputStream(out)
        zip.putNextEntry(ZipEntry("backup.json"))
        // Indented by two spaces. toByteArray uses UTF-8, the same charset restoreBackup decodes
        // with.
        zip.write(settingsJson(note).toString(2).toByteArray())
        zip.closeEntry()
        // With no snippets file the entry is left out. A restore of that zip then reports zero
        // snippets and leaves the current snippets file as it is.
        if (snippetsFile.exists()) {
            zip.putNextEntry(ZipEntry("code_snippets.json"))
            zip.write(snippetsFile.readBytes())
            zip.closeEntry()
        }
        val projectsDir = localProjectManager.projectsDir
        // Only regular files get entries, so empty folders are not kept. Example:
        // projectsDir/app/src/Main.kt becomes projects/app/src/Main.kt, and backslashes are turned
        // into '/' so entry names use the zip separator.
        projectsDir.walkTopDown().filter { it.isFile }.forEach { file ->
            zip.putNextEntry(ZipEntry("projects/" + file.relativeTo(projectsDir).path.replace('\\', '/')))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        // finish, not close: the caller owns the stream.
        zip.finish()
        // finish completes the zip's closing records and flush pushes buffered bytes to out, so
        // the archive is whole before the caller closes the stream.
        zip.flush()
    }

    /**
     * Each value is the current one from its Flow via first(), which suspends until the Flow
     * emits. Key lists go in as JSON arrays named after the provider, and the GitHub block
     * includes the token.
     */
    private suspend fun settingsJson(note: String) = JSONObject().apply {
        put("backupDate", now())
        put("note", note)
        put("apiKeys", JSONObject().apply {
            put(AiProvider.OPENROUTER.name, JSONArray(preferencesManager.openRouterApiKeysFlow.first()))
            put(AiProvider.GEMINI.name, JSONArray(preferencesManager.geminiApiKeysFlow.first()))
            put(AiProvider.OPENAI.name, JSONArray(preferencesManager.openAiApiKeysFlow.first()))
            put(AiProvider.ANTHROPIC.name, JSONArray(preferencesManager.anthropicApiKeysFlow.first()))
        })
        put("github", JSONObject().apply {
            put("username", preferencesManager.githubUsernameFlow.first())
            put("token", preferencesManager.githubTokenFlow.first())
            put("name", preferencesManager.githubNameFlow.first())
            put("avatarUrl", preferencesManager.githubAvatarUrlFlow.first())
            put("bio", preferencesManager.githubBioFlow.first())
            put("publicRepos", preferencesManager.githubPublicReposFlow.first())
            put("followers", preferencesManager.githubFollowersFlow.first())
            put("email", preferencesManager.githubEmailFlow.first())
        })
        put("preferences", JSONObject().apply {
            put("darkTheme", preferencesManager.darkThemeFlow.first())
            // Stored as a double; restoreSettings reads it with optDouble and turns it back into a
            // Float.
            put("editorFontSize", preferencesManager.editorFontSizeFlow.first().toDouble())
            put("wordWrap", preferencesManager.wordWrapFlow.first())
            put("autoIndent", preferencesManager.autoIndentFlow.first())
            put("defaultLanguage", preferencesManager.defaultLanguageFlow.first())
            put("aiProvider", preferencesManager.aiProviderFlow.first())
            put("aiModel", preferencesManager.aiModelFlow.first())
            put("ollamaUrl", preferencesManager.ollamaUrlFlow.first())
            put("ollamaModel", preferencesManager.ollamaModelFlow.first())
        })
        // Written with listToJson and read back on restore through optString and listFromJson.
        put("customEndpoints", CustomAiEndpoint.listToJson(preferencesManager.customAiEndpointsFlow.first()))
        put("activeCustomAiId", preferencesManager.activeCustomAiIdFlow.first())
    }

    /**
     * Projects in the backup overwrite files of the same path and are re-indexed; other projects
     * stay. Settings are restored only where the backup holds a value.
     */
    suspend fun restoreBackup(input: InputStream): Result<BackupRestoreSummary> = withContext(Dispatchers.IO) {
        try {
            val projectsDir = localProjectManager.projectsDir
            val projects = mutableSetOf<String>()
            var files = 0
            var settings: JSONObject? = null
            var snippets = 0
            val zip = ZipInputStream(input)
            // Each readBytes or copyTo below reads only the current entry, because ZipInputStream
            // reports end of stream at the end of each entry.
            var entry = zip.nextEntry
            while (entry != null) {
                val name = entry.name
                when {
                    entry.isDirectory -> {}
                    // Kept in memory and applied after the loop, so backup.json may appear
                    // anywhere in the zip. A second backup.json entry would replace the first.
                    name == "backup.json" -> settings = JSONObject(zip.readBytes().toString(Charsets.UTF_8))
                    name == "code_snippets.json" -> {
                        val text = zip.readBytes().toString(Charsets.UTF_8)
                        // Parsed before the file is written, so text that is not a JSON array
                        // throws here and the catch below turns the whole restore into a failure.
                        snippets = JSONArray(text).length()
                        snippetsFile.writeText(text)
                        snippetManager.loadSnippets()
                    }
                    name.startsWith("projects/") -> {
                        // Example: entry projects/app/src/Main.kt maps to
                        // projectsDir/app/src/Main.kt. canonicalPath resolves .. segments, so
                        // projects/../x fails the check below. The added separator keeps a sibling
                        // folder whose name merely starts with the projects folder's name from
                        // passing.
                        val dest = File(projectsDir, name.removePrefix("projects/"))
                        // Entries that would land outside the projects folder are skipped.
                        if (dest.canonicalPath.startsWith(projectsDir.canonicalPath + File.separator)) {
                            dest.parentFile?.mkdirs()
                            dest.outputStream().use { zip.copyTo(it) }
                            // The project id is the first path segment, so app/src/Main.kt gives
                            // app and every file of one project adds the same id.
                            projects.add(dest.relativeTo(projectsDir).path.substringBefore(File.separatorChar))
                            files++
                        }
                    }
                }
                entry = zip.nextEntry
            }
            // Checked only after the loop, so a zip without backup.json fails here, yet the
            // snippets and project files met earlier have already been written.
            val json = settings ?: return@withContext Result.failure(IllegalArgumentException("Not an OpenCodex backup (backup.json missing)"))
            // Re-indexes each project that received at least one file, so the database matches the
            // files now on disk.
            for (id in projects) projectFileRepository.syncDiskToRoom(id, File(projectsDir, id))
            Result.success(restoreSettings(json, projects.size, files, snippets))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun restoreSettings(json: JSONObject, projects: Int, files: Int, snippets: Int): BackupRestoreSummary {
        var apiKeys = 0
        // A missing apiKeys block, or a provider with no array or an empty one, leaves that
        // provider's saved keys untouched. Example: two OPENAI keys and an empty GEMINI array add
        // 2 to the count and change only OpenAI.
        json.optJSONObject("apiKeys")?.let { keys ->
            for (provider in keyProviders) {
                val arr = keys.optJSONArray(provider.name) ?: continue
                val list = (0 until arr.length()).map { arr.getString(it) }
                if (list.isEmpty()) continue
                preferencesManager.setProviderApiKeys(provider, list)
                apiKeys += list.size
            }
        }
        val github = json.optJSONObject("github")
        // True only when the block exists and its token is not blank. A missing block gives a null
        // token, which counts as blank.
        val githubRestored = !github?.optString("token").isNullOrBlank()
        if (github != null && githubRestored) {
            preferencesManager.setGitHubCredentials(github.optString("username"), github.optString("token"))
            // publicRepos and followers fall back to 0, and the strings to empty, when absent.
            preferencesManager.setGitHubProfile(
                github.optString("username"), github.optString("name"), github.optString("avatarUrl"),
                github.optString("bio"), github.optInt("publicRepos"), github.optInt("followers"), github.optString("email")
            )
        }
        val prefs = json.optJSONObject("preferences")
        if (prefs != null) {
            // Missing values fall back to dark theme on, font size 14, word wrap off and
            // auto-indent on.
            preferencesManager.setDarkTheme(prefs.optBoolean("darkTheme", true))
            preferencesManager.setEditorFontSize(prefs.optDouble("editorFontSize", 14.0).toFloat())
            preferencesManager.setWordWrap(prefs.optBoolean("wordWrap", false))
            preferencesManager.setAutoIndent(prefs.optBoolean("autoIndent", true))
            // A missing defaultLanguage, ollamaUrl or ollamaModel is written as an empty string. A
            // blank aiProvider or aiModel is instead skipped and the current value kept.
            preferencesManager.setDefaultLanguage(prefs.optString("defaultLanguage"))
            prefs.optString("aiProvider").takeIf { it.isNotBlank() }?.let { preferencesManager.setAiProvider(it) }
            prefs.optString("aiModel").takeIf { it.isNotBlank() }?.let { preferencesManager.setAiModel(it) }
            preferencesManager.setOllamaUrl(prefs.optString("ollamaUrl"))
            preferencesManager.setOllamaModel(prefs.optString("ollamaModel"))
        }
        val endpoints = CustomAiEndpoint.listFromJson(json.optString("customEndpoints"))
        // Endpoints and the active id are written only when the list is non-empty, and a blank id
        // is passed as null.
        if (endpoints.isNotEmpty()) {
            preferencesManager.setCustomAiEndpoints(endpoints, json.optString("activeCustomAiId").ifBlank { null })
        }
        return BackupRestoreSummary(
            projectsRestored = projects,
            filesRestored = files,
            snippetsRestored = snippets,
            apiKeysRestored = apiKeys,
            githubRestored = githubRestored,
            preferencesRestored = prefs != null,
            backupDate = json.optString("backupDate"),
            customEndpointsRestored = endpoints.size
        )
    }
}
