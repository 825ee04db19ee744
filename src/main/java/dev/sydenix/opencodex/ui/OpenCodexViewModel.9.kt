package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.data.github.GitHubUser
import dev.sydenix.opencodex.data.local.db.ProjectFileEntity
import kotlinx.coroutines.launch
import java.io.File

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    // ── File Operations ──

    fun createFileInRoom(
        projectId: String,
        projectRoot: File,
        parentDir: File,
        fileName: String,
        templateContent: String,
        onResult: (Result<ProjectFileEntity>) -> Unit = {}
    ) {
        // This work is tied to viewModelScope, so it is cancelled when the ViewModel is cleared
        // and onResult then never fires. Otherwise onResult runs on the main thread.
        viewModelScope.launch {
            val result = projectFileRepository.createFile(
                projectId, projectRoot, parentDir, fileName, templateContent
            )
            // Root and parent are added to the expanded set so the reloaded tree shows the new
            // entry. This and the reload run whether or not creation succeeded.
            currentExpandedPaths.value = currentExpandedPaths.value + projectRoot.absolutePath + parentDir.absolutePath
            loadProjectFiles(projectRoot.absolutePath, currentExpandedPaths.value)
            onResult(result)
        }
    }

    fun createDirectoryInRoom(
        projectId: String,
        projectRoot: File,
        parentDir: File,
        dirName: String,
        onResult: (Result<ProjectFileEntity>) -> Unit = {}
    ) {
        viewModelScope.launch {
            val result = projectFileRepository.createDirectory(
                projectId, projectRoot, parentDir, dirName
            )
            // As with files, root and parent are expanded and the tree is reloaded, even on
            // failure.
            currentExpandedPaths.value = currentExpandedPaths.value + projectRoot.absolutePath + parentDir.absolutePath
            loadProjectFiles(projectRoot.absolutePath, currentExpandedPaths.value)
            onResult(result)
        }
    }

    fun deleteFileInRoom(
        entity: ProjectFileEntity,
        projectRootPath: String,
        onResult: (Result<Unit>) -> Unit = {}
    ) {
        viewModelScope.launch {
            val result = projectFileRepository.deleteFile(entity)
            // Expanded paths are left unchanged, and the tree is reloaded even when the delete
            // failed.
            loadProjectFiles(projectRootPath, currentExpandedPaths.value)
            onResult(result)
        }
    }

    // ── GitHub Account & Signing ──

    fun signInGitHub(token: String, onResult: (Result<GitHubUser>) -> Unit) {
        viewModelScope.launch {
            val result = gitHubAccountManager.signInWithToken(token)
            onResult(result)
        }
    }

    fun signOutGitHub() {
        viewModelScope.launch {
            gitHubAccountManager.signOut()
        }
    }

    fun updateGitSigning(enabled: Boolean, authorName: String, authorEmail: String, signingKeyId: String) {
        viewModelScope.launch {
            gitHubAccountManager.updateSigningConfig(enabled, authorName, authorEmail, signingKeyId)
        }
    }
}
