package dev.sydenix.opencodex.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.BuildConfig
import com.example.R
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callback handlers for the OpenCodex app screen. Each one forwards a UI event to the view model,
// launching coroutines where needed and showing toast messages for sign-in, backup and restore results.
private fun CoroutineScope.onDevBypassSignInChanged(viewModel: OpenCodexViewModel, value: Boolean) {
    // Each change launches its own coroutine, so cancelling the receiving scope drops any write
    // that has not finished yet.
    launch { viewModel.setDevBypassSignIn(value) }
}

private fun CoroutineScope.onPreviewEdgeSwipeActivationChanged(viewModel: OpenCodexViewModel, value: Float) {
    launch { viewModel.setPreviewEdgeSwipeActivationDp(value) }
}

private fun CoroutineScope.onAutoNavigateToPreviewChanged(viewModel: OpenCodexViewModel, value: Boolean) {
    launch { viewModel.setAutoNavigateToPreview(value) }
}

private fun CoroutineScope.onAutoCleanupVerifiedProjectsChanged(viewModel: OpenCodexViewModel, value: Boolean) {
    launch { viewModel.setAutoCleanupVerifiedProjects(value) }
}

private fun CoroutineScope.onScreenshotPathChanged(viewModel: OpenCodexViewModel, value: String) {
    launch { viewModel.setScreenshotPath(value) }
}

private fun CoroutineScope.onHtmlExamplesSourceChanged(viewModel: OpenCodexViewModel, value: String) {
    launch { viewModel.setHtmlExamplesSource(value) }
}

private fun CoroutineScope.onMcpServersChanged(viewModel: OpenCodexViewModel, value: String) {
    launch { viewModel.setMcpServersConfig(value) }
}

private fun CoroutineScope.onMcpXGoogApiKeyChanged(viewModel: OpenCodexViewModel, value: String) {
    launch { viewModel.setMcpXGoogApiKey(value) }
}

private fun CoroutineScope.onMcpXGoogApiProjectChanged(viewModel: OpenCodexViewModel, value: String) {
    launch { viewModel.setMcpXGoogApiProject(value) }
}

private fun CoroutineScope.onMcpXGoogApiClientChanged(viewModel: OpenCodexViewModel, value: String) {
    launch { viewModel.setMcpXGoogApiClient(value) }
}

private fun onAddProviderApiKeys(
    viewModel: OpenCodexViewModel,
    prov: AiProvider,
    raw: String
) {
    viewModel.addProviderApiKeys(prov, raw)
}

private fun onRemoveProviderApiKey(
    viewModel: OpenCodexViewModel,
    prov: AiProvider,
    key: String
) {
    viewModel.removeProviderApiKey(prov, key)
}

private fun CoroutineScope.onCustomAiSettingsSaved(
    viewModel: OpenCodexViewModel,
    url: String,
    key: String,
    model: String
) {
    launch {
        viewModel.updateCustomAiSettings(url, key, model)
    }
}

private fun onSaveCustomAiEndpoint(
    viewModel: OpenCodexViewModel,
    ep: CustomAiEndpoint,
    setActive: Boolean
) {
    viewModel.saveCustomAiEndpoint(ep, setActive)
}

private fun onDeleteCustomAiEndpoint(
    viewModel: OpenCodexViewModel,
    id: String
) {
    viewModel.deleteCustomAiEndpoint(id)
}

private fun onSelectCustomAiEndpoint(
    viewModel: OpenCodexViewModel,
    id: String
) {
    viewModel.selectCustomAiEndpoint(id)
}

private fun onTestCustomAiEndpoint(
    viewModel: OpenCodexViewModel,
    ep: CustomAiEndpoint
) {
    viewModel.testCustomAiEndpoint(ep)
}

private fun onGrantFreeAi24HourUnlock(
    viewModel: OpenCodexViewModel,
    switchToFree: Boolean
) {
    viewModel.grantFreeAi24HourUnlock(switchToFree)
}

private fun CoroutineScope.onUpdateMcpServer(viewModel: OpenCodexViewModel, value: String) {
    launch {
        viewModel.updateMcpServer(value)
    }
}

private fun CoroutineScope.onMcpXGoogApiChanged(viewModel: OpenCodexViewModel, value: String) {
    launch { viewModel.setMcpXGoogApi(value, null) }
}

private fun onTestAiConnection(
    viewModel: OpenCodexViewModel,
    prov: AiProvider,
    key: String,
    url: String?,
    model: String?
) {
    viewModel.testAiConnection(prov, key, url, model)
}

private fun onRefreshModelsForProvider(
    viewModel: OpenCodexViewModel,
    prov: AiProvider
) {
    viewModel.refreshModelsForProvider(prov, false)
}

private fun onSwitchAiProviderAndModel(
    viewModel: OpenCodexViewModel,
    prov: AiProvider,
    modelId: String?
) {
    viewModel.switchAiProviderAndModel(prov, modelId)
}

private fun CoroutineScope.onClaimFreeAiPass(
    viewModel: OpenCodexViewModel,
    context: Context,
    user: String,
    token: String
) {
    launch {
        viewModel.claimFreeAiPass(user, token) { desc, err ->
            if (desc != null) {
                Toast.makeText(context, "Success! 24-Hour Free Pass: $desc", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Claim error: $err", Toast.LENGTH_LONG).show()
            }
        }
    }
}

private fun onSignInGitHub(
    viewModel: OpenCodexViewModel,
    context: Context,
    token: String
) {
    viewModel.signInGitHub(token) { result ->
        result.onSuccess { user ->
            Toast.makeText(context, "Signed in as @${user.login}", Toast.LENGTH_SHORT).show()
        }.onFailure { e ->
            Toast.makeText(context, "Sign-in failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}

private fun onSignOutGitHub(
    viewModel: OpenCodexViewModel,
    context: Context
) {
    // The toast follows without checking any outcome, because signOutGitHub returns no result to
    // inspect.
    viewModel.signOutGitHub()
    Toast.makeText(context, "Signed out of GitHub", Toast.LENGTH_SHORT).show()
}

private fun onUpdateGitSigning(
    viewModel: OpenCodexViewModel,
    context: Context,
    enabled: Boolean,
    authorName: String,
    authorEmail: String,
    signingKeyId: String
) {
    // The toast confirms the save right after the call and does not reflect whether storing the
    // configuration succeeded.
    viewModel.updateGitSigning(enabled, authorName, authorEmail, signingKeyId)
    Toast.makeText(context, "Git signing configuration saved", Toast.LENGTH_SHORT).show()
}

private fun CoroutineScope.onReviveGitHubBackup(viewModel: OpenCodexViewModel, value: String) {
    launch {
        viewModel.reviveGitHubBackup(value)
    }
}

private fun CoroutineScope.onDownloadUpdate(
    viewModel: OpenCodexViewModel,
    context: Context,
    url: String
) {
    launch {
        val result = viewModel.downloadUpdateInternal(url)
        result.onSuccess { file ->
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The authority must equal the FileProvider authority declared in the manifest; if
                // they differ, getUriForFile throws IllegalArgumentException and the installer is
                // never started.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${BuildConfig.APPLICATION_ID}.fileprovider",
                    file
                )
                // This APK MIME type makes the system route the intent to the package installer
                // rather than a generic viewer.
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is required when the context is not an Activity, and the read grant
                // lets the package installer open the content URI, which it could not read
                // otherwise.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        }.onFailure { e ->
            Toast.makeText(
                context,
                context.getString(R.string.update_download_failed, e.message.orEmpty()),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

private fun onCheckForUpdates(viewModel: OpenCodexViewModel) {
    viewModel.checkForUpdates(false)
}

private fun onPrepareUpdateDownload(
    viewModel: OpenCodexViewModel,
    context: Context,
    url: String
) {
    viewModel.prepareUpdateDownload(url, context)
}

private fun onExportWorkspaceBackup(
    viewModel: OpenCodexViewModel,
    context: Context
) {
    viewModel.exportWorkspaceBackup { result ->
        if (result.isSuccess) {
            // This cannot throw here because isSuccess was checked first.
            val file = result.getOrThrow()
            val intent = viewModel.workspaceBackupManager.createShareIntent(file)
            // Wrapping the intent in a chooser makes the user pick a target each time, even when a
            // default handler exists.
            context.startActivity(Intent.createChooser(intent, "Save or Share Workspace Backup"))
        } else {
            // On failure the exception is present, but its message may be null, and the toast then
            // shows the text "null".
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Export error: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

private fun onExportWorkspaceBackupToUri(
    viewModel: OpenCodexViewModel,
    context: Context,
    uri: Uri
) {
    viewModel.exportWorkspaceBackupToUri(uri) { result ->
        if (result.isSuccess) {
            Toast.makeText(
                context,
                "Full backup saved (all API keys, GitHub & workspaces)!",
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Save failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

private fun onRestoreWorkspaceBackup(
    viewModel: OpenCodexViewModel,
    context: Context,
    inputStream: InputStream
) {
    viewModel.restoreWorkspaceBackup(inputStream) { result ->
        if (result.isSuccess) {
            val summary = result.getOrThrow()
            // Every optional part carries its own leading separator, so an empty summary adds
            // nothing. For example, 3 API keys and GitHub give ", 3 API keys + GitHub".
            val otherRestored = buildString {
                if (summary.apiKeysRestored > 0) append(", ${summary.apiKeysRestored} API keys")
                if (summary.customEndpointsRestored > 0) append(", ${summary.customEndpointsRestored} custom APIs")
                if (summary.freeAiUnlockRestored) append(", Free AI pass")
                if (summary.githubRestored) append(" + GitHub")
            }
            Toast.makeText(
                context,
                "Revived ${summary.projectsRestored} projects, ${summary.snippetsRestored} snippets$otherRestored (${summary.backupDate})",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Restore failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}
