package dev.sydenix.opencodex.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.updater.GitHubRelease
import dev.sydenix.opencodex.data.local.BackupRestoreSummary
import dev.sydenix.opencodex.data.local.WorkspaceBackupManager
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.MessageRole
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This holds the running generation so the next prompt can cancel it.
     */
    private var activeAiJob: Job? = null

    private val workspaceManager = WorkspaceManager(application)
    val workspaceBackupManager = WorkspaceBackupManager(application, workspaceManager)

    private val _postUpdateNotice = MutableStateFlow<String?>(null)
    private val _availableRelease = MutableStateFlow<GitHubRelease?>(null)
    private val _aiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    private val _isAiGenerating = MutableStateFlow(false)

    fun prepareUpdateDownload(downloadUrl: String, context: Context) {
        viewModelScope.launch {
            // Without a known release, the backup is labelled with the fixed tag "update".
            val tag = _availableRelease.value?.tagName ?: "update"
            // Back up the workspace before handing the download to the browser
            val backupResult = workspaceBackupManager.createAutoPreUpdateBackup(tag)
            // The download is launched whether or not the backup succeeded. A failed backup only
            // suppresses the success toast, so nothing is shown when the launch works but the
            // backup failed.
            val launched = gitHubUpdateManager.launchUpdateDownload(context, downloadUrl)
            if (!launched) {
                Toast.makeText(context, "Unable to open download link in browser.", Toast.LENGTH_LONG).show()
            } else if (backupResult.isSuccess) {
                Toast.makeText(
                    context,
                    "Auto-backup saved! Downloading APK from landing page...",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun restorePreUpdateBackup(onResult: (Result<BackupRestoreSummary>) -> Unit) {
        viewModelScope.launch {
            val result = workspaceBackupManager.restorePreUpdateBackup()
            if (result.isSuccess) {
                loadProjects()
            }
            onResult(result)
        }
    }

    fun dismissPostUpdateNotice() {
        _postUpdateNotice.value = null
    }

    fun exportWorkspaceBackup(onResult: (Result<File>) -> Unit) {
        viewModelScope.launch {
            onResult(workspaceBackupManager.exportBackup())
        }
    }

    fun exportWorkspaceBackupToUri(uri: Uri, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                val outputStream = getApplication<Application>().contentResolver.openOutputStream(uri)
                    ?: throw IllegalStateException("Cannot open destination file for writing")
                // `use` closes the stream even if the export throws. That exception is reported
                // through the catch below.
                val result = outputStream.use { stream ->
                    workspaceBackupManager.exportBackupToStream(stream)
                }
                onResult(result)
            } catch (e: Exception) {
                // Any failure while opening or writing is reported to the caller
                onResult(Result.failure(e))
            }
        }
    }

    fun restoreWorkspaceBackup(inputStream: InputStream, onResult: (Result<BackupRestoreSummary>) -> Unit) {
        viewModelScope.launch {
            try {
                val result = workspaceBackupManager.restoreBackup(inputStream)
                if (result.isSuccess) {
                    // Projects reload before the callback runs, so the caller sees the restored
                    // list.
                    loadProjects()
                }
                onResult(result)
            } finally {
                // This function takes ownership of the stream and closes it after a success, a
                // failure or an exception.
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    // Closing errors are ignored
                }
            }
        }
    }

    fun sendAiMessage(
        prompt: String,
        currentFileName: String?,
        currentFileLanguage: String?,
        currentFileContent: String?,
        selectedSnippet: String?,
        repoScopeActive: Boolean = false,
        projectRootPath: String? = null
    ) {
        val userMessage = AiMessage(
            id = UUID.randomUUID().toString(),
            role = MessageRole.USER,
            content = prompt,
            codeSnippet = selectedSnippet,
            fileName = currentFileName,
            repoScopeActive = repoScopeActive
        )
        // This id is passed to the generator so the streamed reply can be written into this
        // placeholder.
        val assistantMessageId = UUID.randomUUID().toString()
        // Placeholder reply that is filled in while the response streams
        val assistantMessage = AiMessage(
            id = assistantMessageId,
            role = MessageRole.ASSISTANT,
            content = "",
            isStreaming = true,
            repoScopeActive = repoScopeActive
        )
        // Both messages are added in a single assignment, so collectors never see the user message
        // without its reply placeholder.
        _aiMessages.value = _aiMessages.value + userMessage + assistantMessage
        _isAiGenerating.value = true
        // Only one generation job runs at a time. A new prompt cancels the previous one, but its
        // placeholder was already added to the list.
        activeAiJob?.cancel()
        activeAiJob = viewModelScope.launch {
            generateAiResponse(
                repoScopeActive,
                projectRootPath,
                prompt,
                currentFileName,
                currentFileLanguage,
                currentFileContent,
                selectedSnippet,
                assistantMessageId
            )
        }
    }

}
