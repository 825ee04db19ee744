/*
 * Renders the Projects screen as a single scrolling list of cards, built from the state and
 * callbacks passed in, and keeps no data of its own beyond two dialog flags. Each button either
 * calls one of the given callbacks or opens a system file picker or dialog, and those results
 * reach the callbacks only after a cancel has been filtered out. Optional cards appear only when
 * their input calls for them: a post-update notice, an available update, a clone in progress, or
 * an empty project list. The free-AI card compares the pass expiry against the clock and shows
 * either the active pass or the rewarded-ad button. The two dialogs are drawn after the list, so
 * they sit on top of it while open.
 */
package dev.sydenix.opencodex.ui.home

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import dev.sydenix.opencodex.core.ads.AdMobManager
import dev.sydenix.opencodex.core.updater.GitHubRelease
import dev.sydenix.opencodex.domain.model.Project
import java.text.DateFormat
import java.util.Date

// The Projects screen: the project list and the ways to add projects, backups, update notices
// and the free-AI pass.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    projects: List<Project>,
    availableRelease: GitHubRelease?,
    isCloningRepo: Boolean,
    cloneStatusMessage: String?,
    postUpdateNotice: String?,
    onDismissPostUpdateNotice: () -> Unit,
    onRestorePreUpdateBackup: () -> Unit,
    onDownloadAndInstallUpdate: () -> Unit,
    onProjectClick: (Project) -> Unit,
    onCreateProject: (name: String, template: String) -> Unit,
    onOpenExisting: (Uri) -> Unit,
    onUploadProject: (List<Uri>) -> Unit,
    onCloneGitHubRepo: (url: String, folderName: String?, token: String?, branch: String?) -> Unit,
    onDeleteProject: (String) -> Unit,
    onDismissUpdate: () -> Unit,
    onExportProjects: () -> Unit,
    onExportBackupToUri: (Uri) -> Unit,
    onRestoreBackup: (Uri) -> Unit,
    onOpenAiModel: () -> Unit,
    onQuickStart: () -> Unit,
    onOpenOutputProfile: () -> Unit,
    isDarkTheme: Boolean,
    onThemeChange: () -> Unit,
    freeAiUnlockExpiryMs: Long,
    isFreeAiProvider: Boolean,
    onGrantFreeAiUnlock: () -> Unit,
    onSwitchToFreeAi: () -> Unit,
    bottomNavReservedPadding: Dp,
) {
    // The context is used for toasts and is cast to an Activity when the rewarded ad is shown.
    val context = LocalContext.current
    // These flags are remembered across recompositions and cleared by each dialog's confirm,
    // cancel or dismiss path.
    var showCreateDialog by remember { mutableStateOf(false) }
    var showCloneDialog by remember { mutableStateOf(false) }
    // The folder picker returns a null Uri when the user cancels, so let() calls onOpenExisting
    // only after a real pick.
    val openFolderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> uri?.let(onOpenExisting) }
    // A cancelled multi-file pick yields an empty list rather than null, which is why emptiness is
    // checked before onUploadProject runs.
    val importFilesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) onUploadProject(uris) }
    // The user chooses where to save the zip here, and the backup is written by
    // onExportBackupToUri once a Uri comes back; a null Uri means the save was cancelled and
    // nothing is exported.
    val saveBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> uri?.let(onExportBackupToUri) }
    // The restore picker has the same null-on-cancel rule, so onRestoreBackup only ever receives a
    // chosen document.
    val restoreBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let(onRestoreBackup) }

    // The bottom padding adds 16dp to the reserved navigation height so the last card can scroll
    // clear of the bar; for example, a 64dp reservation gives 80dp.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("home_screen"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = bottomNavReservedPadding + 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "OpenCodex Projects",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = AccentCyan,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onThemeChange, modifier = Modifier.testTag("home_theme_toggle")) {
                    Icon(if (isDarkTheme) Icons.Default.LightMode else Icons.Default.DarkMode, contentDescription = "Toggle theme")
                }
            }
        }
        // The notice card exists only while postUpdateNotice is non-null, so the caller hides it
        // by clearing that value, presumably from onDismissPostUpdateNotice.
        postUpdateNotice?.let { notice ->
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(notice)
                        Row {
                            TextButton(onClick = onDismissPostUpdateNotice) { Text("Dismiss") }
                            TextButton(onClick = onRestorePreUpdateBackup) { Text("Restore pre-update backup") }
                        }
                    }
                }
            }
        }
        // The banner needs both a release and isUpdateAvailable; a release that is not newer shows
        // nothing, and a blank release name falls back to the tag name.
        availableRelease?.takeIf { it.isUpdateAvailable }?.let { release ->
            item {
                Card(Modifier.fillMaxWidth().testTag("home_update_banner")) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Update available: ${release.name.ifBlank { release.tagName }}", fontWeight = FontWeight.Bold)
                        Row {
                            TextButton(onClick = onDownloadAndInstallUpdate) { Text("Download") }
                            TextButton(onClick = onDismissUpdate) { Text("Later") }
                        }
                    }
                }
            }
        }
        item {
            // The pass is granted only from the rewarded ad's reward callback.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // The clock is read only while this item composes, so an expiry that passes
                    // while the screen sits idle updates the card only on the next recomposition.
                    if (freeAiUnlockExpiryMs > System.currentTimeMillis()) {
                        Text(
                            "Free AI active until ${DateFormat.getDateTimeInstance().format(Date(freeAiUnlockExpiryMs))}",
                            color = AccentGreen
                        )
                        // The switch button is hidden when the free provider is already active,
                        // since pressing it would change nothing.
                        if (!isFreeAiProvider) TextButton(onClick = onSwitchToFreeAi) { Text("Use Free AI") }
                    } else {
                        Text("Watch one short video for 24h of free AI.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The ad status is collected as Compose state, so the card redraws
                        // whenever the message changes, and a null message shows no line at all.
                        AdMobManager.adStatusMessage.collectAsState().value?.let {
                            Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Only onGrantFreeAiUnlock is passed as the reward callback; a failure is
                        // reported to the user as a short toast and grants nothing.
                        TextButton(onClick = {
                            AdMobManager.showRewardedAd(
                                context as Activity,
                                onUserEarnedReward = onGrantFreeAiUnlock,
                                onAdFailedToShow = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                            )
                        }, modifier = Modifier.testTag("home_free_ai_button")) { Text("Watch ad for 24h Free AI") }
                    }
                }
            }
        }
        item {
            // FlowRow wraps the ten buttons onto as many lines as the width needs instead of
            // clipping them.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { showCreateDialog = true },
                    modifier = Modifier.testTag("home_new_project")
                ) { Text("New project") }
                OutlinedButton(onClick = onQuickStart) { Text("Quick start") }
                // Passing null opens the folder picker without a starting location.
                OutlinedButton(onClick = { openFolderLauncher.launch(null) }) { Text("Open folder") }
                OutlinedButton(onClick = { importFilesLauncher.launch(arrayOf("*/*")) }) { Text("Import files") }
                OutlinedButton(onClick = { showCloneDialog = true }) { Text("Clone from GitHub") }
                OutlinedButton(onClick = onExportProjects) { Text("Share backup") }
                // The string is only the suggested file name; the user can rename it in the save
                // dialog.
                OutlinedButton(onClick = { saveBackupLauncher.launch("opencodex-backup.zip") }) { Text("Save backup") }
                OutlinedButton(onClick = { restoreBackupLauncher.launch(arrayOf("*/*")) }) { Text("Restore backup") }
                OutlinedButton(onClick = onOpenOutputProfile) { Text("Run") }
                OutlinedButton(onClick = onOpenAiModel) { Text("AI model") }
            }
        }
        // The progress row shows for as long as isCloningRepo is true, with a null status message
        // shown as empty text.
        if (isCloningRepo) {
            item {
                Column {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(cloneStatusMessage.orEmpty(), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The empty-state line and the items call that follows are independent; with no projects
        // the items call simply adds nothing.
        if (projects.isEmpty()) {
            item { Text("No projects yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Keying by id keeps each card's identity stable when the list changes; Compose requires
        // these ids to be unique within the list.
        items(projects, key = { it.id }) { project ->
            Card(Modifier.fillMaxWidth().clickable { onProjectClick(project) }.testTag("project_${project.name}")) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(project.name, fontWeight = FontWeight.Bold)
                        Text("${project.fileCount} files", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The delete callback receives the project name, not its id.
                    IconButton(onClick = { onDeleteProject(project.name) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete ${project.name}", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    // Because name is remembered inside this branch, it is dropped when the dialog closes and
    // starts empty on the next open.
    if (showCreateDialog) {
        var name by remember { mutableStateOf("") }
        // Create stays disabled while the name is blank, and the name is trimmed before it is sent
        // with the fixed template "default"; for example, "  demo " becomes "demo".
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = { Text("New project") },
            text = {
                OutlinedTextField(
                    name,
                    { name = it },
                    label = { Text("Project name") },
                    singleLine = true,
                    modifier = Modifier.testTag("new_project_name")
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCreateDialog = false
                        onCreateProject(name.trim(), "default")
                    },
                    enabled = name.isNotBlank(),
                    modifier = Modifier.testTag("new_project_create")
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showCreateDialog = false }) { Text("Cancel") } }
        )
    }
    // All four fields are remembered inside the branch, so every open of the dialog starts with
    // them empty.
    if (showCloneDialog) {
        var url by remember { mutableStateOf("") }
        var folder by remember { mutableStateOf("") }
        var token by remember { mutableStateOf("") }
        var branch by remember { mutableStateOf("") }
        // Only the URL is trimmed; each optional field that is blank is sent as null, and
        // otherwise it is sent exactly as typed, surrounding spaces included.
        AlertDialog(
            onDismissRequest = { showCloneDialog = false },
            title = { Text("Clone from GitHub") },
            text = {
                Column {
                    OutlinedTextField(url, { url = it }, label = { Text("owner/repo or URL") }, singleLine = true)
                    OutlinedTextField(branch, { branch = it }, label = { Text("Branch (optional)") }, singleLine = true)
                    OutlinedTextField(folder, { folder = it }, label = { Text("Project name (optional)") }, singleLine = true)
                    OutlinedTextField(token, { token = it }, label = { Text("Token (optional)") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showCloneDialog = false
                    onCloneGitHubRepo(url.trim(), folder.ifBlank { null }, token.ifBlank { null }, branch.ifBlank { null })
                }, enabled = url.isNotBlank()) { Text("Clone") }
            },
            dismissButton = { TextButton(onClick = { showCloneDialog = false }) { Text("Cancel") } }
        )
    }
}
