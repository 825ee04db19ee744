package dev.sydenix.opencodex.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.State
import dev.sydenix.opencodex.domain.model.Project
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This excerpt holds the top-level callbacks of the OpenCodexApp UI: each one forwards a user action to the
// view model, and the result callbacks show a toast with the outcome.

internal fun dismissPostUpdateNotice(viewModel: OpenCodexViewModel) {
    viewModel.dismissPostUpdateNotice()
}

internal fun restorePreUpdateBackup(viewModel: OpenCodexViewModel, context: Context) {
    viewModel.restorePreUpdateBackup { result ->
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked first; the same pattern
            // holds in every callback below.
            val summary = result.getOrThrow()
            // The key count is left out when zero, so 3 projects and 2 keys reads "(3 projects, 2
            // keys)", and 3 projects with no keys reads "(3 projects)".
            val keysMsg = if (summary.apiKeysRestored > 0) ", ${summary.apiKeysRestored} keys" else ""
            Toast.makeText(
                context,
                "Pre-update data restored (${summary.projectsRestored} projects$keysMsg)!",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val e = result.exceptionOrNull()
            // The message can be null, in which case the toast shows "Restore failed: null".
            Toast.makeText(context, "Restore failed: ${e?.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

internal fun openProjectEditor(viewModel: OpenCodexViewModel, project: Project) {
    viewModel.navigateTo(Screen.Editor(project))
}

internal fun createProjectFromTemplate(viewModel: OpenCodexViewModel, name: String, template: String) {
    viewModel.createProject(name, template)
}

internal fun importSafFolder(viewModel: OpenCodexViewModel, context: Context, treeUri: Uri) {
    viewModel.importSafFolder(treeUri) { result ->
        if (result.isSuccess) {
            val project = result.getOrThrow()
            Toast.makeText(
                context,
                "Imported folder '${project.name}' (${project.fileCount} files)",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Import folder failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun importSafFiles(viewModel: OpenCodexViewModel, context: Context, uris: List<Uri>) {
    viewModel.importSafFiles(uris) { result ->
        if (result.isSuccess) {
            // Only the second element of the result pair, the imported files, is used for the
            // count.
            val (_, files) = result.getOrThrow()
            Toast.makeText(context, "Imported ${files.size} file(s)", Toast.LENGTH_SHORT).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Import files failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun cloneGitHubRepository(
    viewModel: OpenCodexViewModel,
    context: Context,
    repoUrl: String,
    branch: String?,
    name: String?,
    token: String?
) {
    viewModel.cloneGitHubRepository(repoUrl, branch, name, token) { result ->
        if (result.isSuccess) {
            Toast.makeText(context, "Repository cloned successfully!", Toast.LENGTH_SHORT).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Clone error: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun deleteProject(viewModel: OpenCodexViewModel, name: String) {
    viewModel.deleteProject(name)
}

internal fun dismissReleaseUpdate(viewModel: OpenCodexViewModel) {
    viewModel.dismissReleaseUpdate()
}

internal fun prepareUpdateDownload(viewModel: OpenCodexViewModel, context: Context, downloadUrl: String) {
    viewModel.prepareUpdateDownload(downloadUrl, context)
}

internal fun exportWorkspaceBackup(viewModel: OpenCodexViewModel, context: Context) {
    viewModel.exportWorkspaceBackup { result ->
        if (result.isSuccess) {
            val file = result.getOrThrow()
            val shareIntent = viewModel.workspaceBackupManager.createShareIntent(file)
            // The chooser lets the user pick where the backup file goes; nothing is shown if the
            // export succeeds but the user cancels the chooser.
            context.startActivity(Intent.createChooser(shareIntent, "Save or Share Workspace Backup"))
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Export error: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun exportWorkspaceBackupToUri(viewModel: OpenCodexViewModel, context: Context, uri: Uri) {
    viewModel.exportWorkspaceBackupToUri(uri) { result ->
        if (result.isSuccess) {
            Toast.makeText(
                context,
                "Backup saved to selected location (projects, API keys, GitHub & settings)!",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Save failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun restoreWorkspaceBackup(viewModel: OpenCodexViewModel, context: Context, inputStream: InputStream) {
    viewModel.restoreWorkspaceBackup(inputStream) { result ->
        if (result.isSuccess) {
            val summary = result.getOrThrow()
            // Each part is added only when nonzero or true. GitHub is joined with " + " instead of
            // a comma. For example, 4 projects, 2 snippets, 3 API keys and GitHub give "Revived 4
            // projects, 2 snippets, 3 API keys + GitHub (date)".
            val extra = buildString {
                if (summary.apiKeysRestored > 0) {
                    append(", ${summary.apiKeysRestored} API keys")
                }
                if (summary.customEndpointsRestored > 0) {
                    append(", ${summary.customEndpointsRestored} custom APIs")
                }
                if (summary.freeAiUnlockRestored) {
                    append(", Free AI pass")
                }
                if (summary.githubRestored) {
                    append(" + GitHub")
                }
            }
            Toast.makeText(
                context,
                "Revived ${summary.projectsRestored} projects, ${summary.snippetsRestored} snippets$extra (${summary.backupDate})",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Restore failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun openSettings(viewModel: OpenCodexViewModel) {
    viewModel.navigateTo(Screen.Settings)
}

// Opens the first project in the editor, or creates a scratchpad project when none exist.
internal fun openFirstProjectOrScratchpad(viewModel: OpenCodexViewModel, projects: State<List<Project>>) {
    if (projects.value.isNotEmpty()) {
        viewModel.navigateTo(Screen.Editor(projects.value.first()))
    } else {
        // Creating the project does not navigate here; only the non-empty branch opens the editor
        // directly.
        viewModel.createProject("Scratchpad", "default")
    }
}

internal fun toggleDarkTheme(
    coroutineScope: CoroutineScope,
    viewModel: OpenCodexViewModel,
    darkTheme: State<Boolean>
) {
    coroutineScope.launch {
        // The current theme is read when the coroutine runs, not when the toggle was requested.
        viewModel.setDarkTheme(!darkTheme.value)
    }
}

internal fun grantFreeAi24HourUnlockOff(viewModel: OpenCodexViewModel) {
    // The false argument is the only thing that sets this apart from a plain grant call.
    viewModel.grantFreeAi24HourUnlock(false)
}

internal fun switchToFreeAiProvider(viewModel: OpenCodexViewModel) {
    viewModel.switchToFreeAiProvider()
}

internal fun saveFile(viewModel: OpenCodexViewModel, path: String, content: String) {
    viewModel.saveFile(path, content)
}

internal fun createFile(viewModel: OpenCodexViewModel, screen: Screen, parentPath: String, fileName: String) {
    // Precondition: the editor screen must be showing. Any other Screen makes this cast throw
    // ClassCastException. The same applies to every cast to Screen.Editor below. The project root
    // is passed along with the paths.
    viewModel.createFile(parentPath, fileName, (screen as Screen.Editor).project.rootPath)
}

internal fun createFolder(viewModel: OpenCodexViewModel, screen: Screen, parentPath: String, folderName: String) {
    viewModel.createFolder(parentPath, folderName, (screen as Screen.Editor).project.rootPath)
}

internal fun renameItem(viewModel: OpenCodexViewModel, screen: Screen, path: String, newName: String) {
    viewModel.renameItem(path, newName, (screen as Screen.Editor).project.rootPath)
}

internal fun deleteItem(viewModel: OpenCodexViewModel, screen: Screen, path: String) {
    viewModel.deleteItem(path, (screen as Screen.Editor).project.rootPath)
}

internal fun loadProjectFiles(viewModel: OpenCodexViewModel, screen: Screen, expandedPaths: Set<String>) {
    viewModel.loadProjectFiles((screen as Screen.Editor).project.rootPath, expandedPaths)
}

internal fun updateEditorFontSize(viewModel: OpenCodexViewModel, newSize: Float) {
    viewModel.updateEditorFontSize(newSize)
}

internal fun importSafFilesToProject(
    viewModel: OpenCodexViewModel,
    screen: Screen,
    context: Context,
    parentDirPath: String,
    uris: List<Uri>,
    onImported: (List<*>) -> Unit
) {
    // The files are imported under parentDirPath inside the open project, unlike importSafFiles
    // above, which passes only the URIs.
    viewModel.importSafFiles(uris, parentDirPath, (screen as Screen.Editor).project) { result ->
        if (result.isSuccess) {
            val importedFiles = result.getOrThrow().second
            Toast.makeText(context, "Imported ${importedFiles.size} file(s)", Toast.LENGTH_SHORT).show()
            // onImported runs only on success and after the toast; a failure never invokes it.
            onImported(importedFiles)
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Import failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun consumePendingFilesToOpen(viewModel: OpenCodexViewModel) {
    viewModel.consumePendingFilesToOpen()
}

internal fun sendAiMessage(
    viewModel: OpenCodexViewModel,
    screen: Screen,
    prompt: String,
    fileName: String?,
    lang: String?,
    content: String?,
    sel: String?,
    repoScope: Boolean
) {
    viewModel.sendAiMessage(prompt, fileName, lang, content, sel, repoScope, (screen as Screen.Editor).project.rootPath)
}

internal fun applyAiFileChange(
    viewModel: OpenCodexViewModel,
    screen: Screen,
    context: Context,
    filePath: String,
    code: String,
    inMemoryContent: String?,
    onResult: (Any?) -> Unit
) {
    viewModel.applyAiFileChange(
        filePath,
        code,
        (screen as Screen.Editor).project.rootPath,
        inMemoryContent
    ) { patchResult -> applyAiFileChangeResult(context, onResult, patchResult) }
}
