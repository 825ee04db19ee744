package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentOrange
import kotlinx.coroutines.launch

/**
 * Dialog that commits the selected workspace files to a GitHub repository in one batch commit.
 */
@Composable
fun PushAllChangedFilesDialog(
    allFiles: List<java.io.File>,
    editedPaths: Set<String>,
    initialRepoUrl: String?,
    pushedFilesMap: Map<String, String>,
    exportAll: (String, Map<String, String>, String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    val preferencesManager = androidx.compose.runtime.remember { dev.sydenix.opencodex.core.storage.PreferencesManager(context) }

    // A null initial repository leaves the field empty, which keeps confirm disabled until one is
    // typed.
    val repoInput = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(initialRepoUrl ?: "") }
    val tokenInput = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val isTokenVisible = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val commitMessageInput = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("OpenCodex Batch File Update") }
    
    // Enforce Create New branch selection by default
    val branchMode = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(1) }
    val customBranchName = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }

    // Load token from preferences
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Runs once per dialog. A non-blank saved token replaces whatever is in the field at that
        // moment; a blank or missing one leaves the field alone.
        val savedToken = preferencesManager.getGithubToken()
        if (!savedToken.isNullOrBlank()) {
            tokenInput.value = savedToken
        }
    }

    // Dynamically load and inspect files with git detection
    val filesResult = androidx.compose.runtime.remember(allFiles, editedPaths) {
        // Recomputed only when allFiles or editedPaths change; pushedFilesMap is read here but is
        // not a key. The project directory comes from the first file only, and is null when the
        // list is empty.
        val safeProjectDir = allFiles.firstOrNull()?.let { dev.sydenix.opencodex.util.PathSafety.findProjectBaseDir(it) }
        dev.sydenix.opencodex.data.local.ProjectGitHubHelper.pushAllChangedFiles(allFiles, editedPaths, pushedFilesMap, safeProjectDir)
    }
    val showAllFiles = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    // Confirm matches selections against File.absolutePath, so only entries here that equal some
    // file's absolute path are pushed.
    val displayedFiles = androidx.compose.runtime.remember(filesResult, showAllFiles.value) {
        if (showAllFiles.value) allFiles.map { it.absolutePath } else filesResult.changedPaths
    }

    // Track selected file paths
    val selectedPaths = androidx.compose.runtime.remember(filesResult, showAllFiles.value) {
        // Keyed on the same inputs as displayedFiles, so switching between changed and all files,
        // or a new filesResult, drops manual choices and selects every displayed path again.
        androidx.compose.runtime.mutableStateListOf<String>().apply {
            addAll(displayedFiles)
        }
    }

    // Load and resolve current git branch name
    val currentBranch = androidx.compose.runtime.remember(allFiles) {
        // Falls back to "main" when there is no first file or the project is not a git repository.
        // Keyed on allFiles only, so it is not re-read while the dialog stays open on the same
        // list.
        val safeProjectDir = allFiles.firstOrNull()?.let { dev.sydenix.opencodex.util.PathSafety.findProjectBaseDir(it) }
        val isGitInit = safeProjectDir?.let { dev.sydenix.opencodex.data.local.ProjectGitHubHelper.isGitInitialized(it) } ?: false
        if (isGitInit && safeProjectDir != null) {
            dev.sydenix.opencodex.data.local.ProjectGitHubHelper.getCurrentBranch(safeProjectDir)
        } else {
            "main"
        }
    }

    // Tapping outside does not close the dialog; only back press or the dialog's own dismiss does.
    // Platform default width is off so the 0.94 width fraction below takes effect.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        // On confirm, the token is saved in the background without waiting, and the push goes
        // ahead whatever that save does. The files map is keyed by bare file name, so selected
        // files that share a name in different folders keep only the content of the last one in
        // allFiles order. File contents are read from disk at confirm time.
        OpenCodexDialog(
            title = "Headless Batch Push",
            description = "Sync your modified files to any GitHub repository with branch targeting.",
            confirmText = "Push Batch Commit",
            isConfirmEnabled = selectedPaths.isNotEmpty() && commitMessageInput.value.isNotBlank() && tokenInput.value.isNotBlank() && repoInput.value.isNotBlank() && (if (branchMode.intValue == 1) customBranchName.value.isNotBlank() else true),
            onConfirm = {
                // Save token automatically
                coroutineScope.launch {
                    preferencesManager.setGithubToken(tokenInput.value)
                }

                // Filter files map from selected paths
                val filesToPush = allFiles
                    .filter { selectedPaths.contains(it.absolutePath) }
                    .associate { file ->
                        file.name to file.readText(Charsets.UTF_8)
                    }

                val finalBranch = if (branchMode.intValue == 1) {
                    // Only surrounding whitespace is removed; the rest of the name is passed as
                    // typed.
                    customBranchName.value.trim()
                } else {
                    // A blank detected branch name falls back to "main".
                    currentBranch.takeIf { it.isNotBlank() } ?: "main"
                }

                exportAll(
                    commitMessageInput.value.trim(),
                    filesToPush,
                    finalBranch
                )
                onDismiss()
            },
            onDismiss = onDismiss,
            modifier = Modifier.fillMaxWidth(0.94f)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(androidx.compose.foundation.rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Commit and push any manually edited or AI-modified files directly to GitHub in one batch commit — even if edited without AI.",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                OutlinedTextField(
                    value = repoInput.value,
                    onValueChange = { repoInput.value = it },
                    label = { Text("GitHub Repository URL or Name") },
                    placeholder = { Text("e.g. owner/repo or github.com/owner/repo") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("push_all_github_repo_input"),
                    singleLine = true
                )

                OutlinedTextField(
                    value = tokenInput.value,
                    onValueChange = {
                        tokenInput.value = it
                        // Persist the token as it is typed
                        coroutineScope.launch {
                            // Each keystroke launches its own save, so clearing the field also
                            // stores a blank token, which the load above then ignores.
                            preferencesManager.setGithubToken(it)
                        }
                    },
                    label = { Text("GitHub PAT (Personal Access Token)") },
                    placeholder = { Text("ghp_abcdef... or github_pat_...") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("push_all_github_token_input"),
                    singleLine = true,
                    visualTransformation = if (isTokenVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        TextButton(onClick = { isTokenVisible.value = !isTokenVisible.value }) {
                            Text(
                                text = if (isTokenVisible.value) "Hide" else "Show",
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                color = AccentCyan
                            )
                        }
                    }
                )

                OutlinedTextField(
                    value = commitMessageInput.value,
                    onValueChange = { commitMessageInput.value = it },
                    label = { Text("Batch commit message...") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )


                Text(
                    text = "TARGET BRANCH",
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Column(modifier = Modifier.padding(bottom = 8.dp)) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { branchMode.intValue = 0 }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = branchMode.intValue == 0, onClick = { branchMode.intValue = 0 })
                            Column {
                                Text("Use current branch", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                // Shows the branch resolved above, which is "main" when no git
                                // repository was found.
                                Text("Commits directly to '$currentBranch'.", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { branchMode.intValue = 1 }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = branchMode.intValue == 1, onClick = { branchMode.intValue = 1 })
                            Column {
                                Text("Create a new branch", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text("Creates a fresh custom named branch (recommended).", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }

                        // The name field is shown only in new-branch mode. Its text is kept while
                        // hidden and comes back if that mode is chosen again.
                        if (branchMode.intValue == 1) {
                            OutlinedTextField(
                                value = customBranchName.value,
                                onValueChange = { customBranchName.value = it },
                                label = { Text("Custom Branch Name") },
                                placeholder = { Text("e.g. snapshot/v1-release") },
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                                singleLine = true
                            )
                        }
                    }
                }

                androidx.compose.foundation.layout.Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.Top
                ) {
                    // Option 1: Changed Files (detected by Git)
                    Surface(
                        modifier = androidx.compose.ui.Modifier.weight(1f).clickable { showAllFiles.value = false },
                        shape = RoundedCornerShape(6.dp),
                        color = if (!showAllFiles.value) AccentOrange.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Column(
                            modifier = androidx.compose.ui.Modifier.padding(8.dp),
                            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                        ) {
                            // Counts detected changes whichever view is active.
                            Text(
                                text = "Git Changed: ${filesResult.changedPaths.size}",
                                fontSize = 11.sp,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                color = if (!showAllFiles.value) AccentOrange else MaterialTheme.colorScheme.onSurface
                            )
                            // Depends only on gitDetectedChanges, so a false value shows "No Git
                            // Repo" even when a repository exists but reports no changes.
                            Text(
                                text = if (filesResult.gitDetectedChanges) "Outdated/Modified" else "No Git Repo",
                                fontSize = 9.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }

                    // Option 2: All Files
                    Surface(
                        modifier = androidx.compose.ui.Modifier.weight(1f).clickable { showAllFiles.value = true },
                        shape = RoundedCornerShape(6.dp),
                        color = if (showAllFiles.value) AccentCyan.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Column(
                            modifier = androidx.compose.ui.Modifier.padding(8.dp),
                            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "All Files",
                                fontSize = 11.sp,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                color = if (showAllFiles.value) AccentCyan else MaterialTheme.colorScheme.onSurface
                            )
                            Text(
                                text = "Include Unmodified",
                                fontSize = 9.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "FILES (${selectedPaths.size}/${displayedFiles.size})",
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    // Clears everything when every displayed path is selected, otherwise selects
                    // all displayed paths. Comparing sizes works because selectedPaths is rebuilt
                    // from displayedFiles whenever that list changes. With an empty list the label
                    // stays "Select All" and a tap adds nothing.
                    TextButton(onClick = {
                        if (selectedPaths.size == displayedFiles.size && displayedFiles.isNotEmpty()) {
                            selectedPaths.clear()
                        } else {
                            selectedPaths.clear()
                            selectedPaths.addAll(displayedFiles)
                        }
                    }) {
                        Text(
                            text = if (selectedPaths.size == displayedFiles.size && displayedFiles.isNotEmpty()) "Deselect All" else "Select All",
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = AccentCyan
                        )
                    }
                }

                if (displayedFiles.isEmpty()) {
                    Text(
                        text = "No modified files detected since last sync. Tap 'All Files' above to push any workspace file.",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Column(modifier = Modifier.padding(vertical = 4.dp)) {
                            displayedFiles.forEach { path ->
                                // Show only the last three path segments
                                val parts = path.split("/")
                                // Splitting "/a/b/c/d.kt" gives five parts (the first empty), so
                                // it shows ".../b/c/d.kt". Paths of three parts or fewer are shown
                                // whole.
                                val shortPath = if (parts.size > 3) {
                                    ".../" + parts.takeLast(3).joinToString("/")
                                } else path

                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The row tap and the checkbox apply the same toggle.
                                            // Membership is checked first, so a path is never
                                            // added twice.
                                            if (selectedPaths.contains(path)) {
                                                selectedPaths.remove(path)
                                            } else {
                                                selectedPaths.add(path)
                                            }
                                        }
                                        .padding(horizontal = 8.dp, vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Checkbox(
                                        checked = selectedPaths.contains(path),
                                        onCheckedChange = {
                                            if (selectedPaths.contains(path)) {
                                                selectedPaths.remove(path)
                                            } else {
                                                selectedPaths.add(path)
                                            }
                                        },
                                        modifier = Modifier.size(24.dp)
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = shortPath,
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
