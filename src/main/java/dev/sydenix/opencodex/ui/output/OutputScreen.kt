/*
 * Lays out the Output screen for the selected project as a column of controls above a log list and
 * a command input, with overlays stacked in an enclosing Box. Running, building, terminal
 * commands, recommendations and AI requests all go out through callbacks; the screen itself holds
 * only the command draft and two open flags. A null profile disables Run and Send and hides the
 * build buttons, while isRunning switches Run to Stop and disables commands that would start more
 * work. The AI debugger sheet and the web preview are drawn after the column, in that order, so
 * the preview covers the sheet. The recommendation and cloud-build dialogs are composed outside
 * the Box.
 */
package dev.sydenix.opencodex.ui.output

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.AccentRed
import com.example.ui.theme.CodeTextStyle
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.LogLevel
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.OutputRecommendation
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import java.io.File

// The Output screen: runs the selected project's commands and builds, shows their logs, and
// hosts the AI debugger, the package recommendation and the web preview.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OutputScreen(
    projects: List<Project>,
    selectedProjectId: String?,
    profile: ProjectExecutionProfile?,
    deviceToolchain: DeviceToolchainInfo?,
    logs: List<OutputLogEntry>,
    workingDir: String?,
    isRunning: Boolean,
    builtApkFile: File?,
    commandHistory: List<String>,
    webPreviewFile: File?,
    activeProjectRepoMeta: ProjectRepoMetadata?,
    githubToken: String,
    bottomNavReservedPadding: Dp,
    activeAiModelDisplayName: String,
    aiSwitcherState: AiSwitcherState,
    aiMessages: List<AiMessage>,
    isAiGenerating: Boolean,
    isFreeAiModelsSelected: Boolean,
    freeAiUnlockExpiryMs: Long,
    onRunProject: () -> Unit,
    onStopExecution: () -> Unit,
    onSendTerminalCommand: (String) -> Unit,
    onClearLogs: () -> Unit,
    onInstallBuilt: (File) -> Unit,
    onShareBuilt: (File) -> Unit,
    onAskAi: (String?) -> Unit,
    onCancelAiGeneration: () -> Unit,
    onApplySingleFix: (String, String, (Boolean, String?) -> Unit) -> Unit,
    onApplyAllFixes: (List<Pair<String, String>>, Boolean, (Int, Int, String) -> Unit) -> Unit,
    onGrantFreeAiUnlock: () -> Unit,
    onSwitchToFreeAi: () -> Unit,
    activeRecommendation: OutputRecommendation?,
    showRecommendationPopup: Boolean,
    isInstallingRecommendation: Boolean,
    onDismissRecommendationPopup: () -> Unit,
    onAcceptRecommendation: () -> Unit,
    onDeclineRecommendation: () -> Unit,
    onReopenRecommendation: () -> Unit,
    onSelectProject: (Project) -> Unit,
    onOpenProjectInEditor: (Project) -> Unit,
    onClearChat: () -> Unit,
    onCompileApk: () -> Unit,
    onScaffoldAndroidApk: () -> Unit,
    onLinkRepoAndBuild: (ownerRepo: String, token: String?, branch: String) -> Unit,
    onCloseWebPreview: () -> Unit,
    onOpenHome: () -> Unit,
) {
    // The command draft survives recomposition and is cleared only by Send.
    var command by remember { mutableStateOf("") }
    var showAiSheet by remember { mutableStateOf(false) }
    var showLinkDialog by remember { mutableStateOf(false) }
    // This is null when no id is selected or the id matches none of the listed projects, which
    // hides "Open in editor".
    val selectedProject = projects.find { it.id == selectedProjectId }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = bottomNavReservedPadding)
                .testTag("output_screen"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Output", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AccentGreen)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip is marked selected by comparing ids, so at most one chip shows as
                // selected when project ids are unique.
                projects.forEach { p ->
                    FilterChip(
                        selected = p.id == selectedProjectId,
                        onClick = { onSelectProject(p) },
                        label = { Text(p.name) },
                        modifier = Modifier.testTag("output_project_${p.name}")
                    )
                }
            }
            if (projects.isEmpty()) Text("No projects to run.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The summary line joins the project name, stack label and detected languages; for
            // example, with Kotlin and Java detected it reads "name • label • Kotlin, Java".
            profile?.let {
                Text(
                    "${it.projectName} • ${it.stack.label} • ${it.detectedLanguages.joinToString(", ")}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Quick commands go through the same onSendTerminalCommand path as typed ones
                    // and are disabled while something runs.
                    it.quickCommands.forEach { qc ->
                        TextButton(onClick = { onSendTerminalCommand(qc) }, enabled = !isRunning) { Text(qc, fontSize = 11.sp) }
                    }
                }
            }
            // Each pair from summaryTags is shown with a tick when its flag is true and a cross
            // when it is false, so ("git", false) reads "✗git".
            deviceToolchain?.let { tc ->
                Text(
                    tc.summaryTags().joinToString("  ") { (name, ok) -> if (ok) "✓$name" else "✗$name" },
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Stop replaces Run for as long as isRunning is true; Run also needs a profile
                // before it is enabled.
                if (isRunning) {
                    OutlinedButton(
                        onClick = onStopExecution,
                        modifier = Modifier.testTag("output_stop_button")
                    ) { Text("Stop", color = AccentRed) }
                } else {
                    OutlinedButton(
                        onClick = onRunProject,
                        enabled = profile != null,
                        modifier = Modifier.testTag("output_run_button")
                    ) { Text("Run") }
                }
                OutlinedButton(onClick = onClearLogs) { Text("Clear") }
                OutlinedButton(onClick = { showAiSheet = true }, modifier = Modifier.testTag("output_ai_button")) { Text("AI Debug") }
                selectedProject?.let { p -> OutlinedButton(onClick = { onOpenProjectInEditor(p) }) { Text("Open in editor") } }
                // The three build actions appear only once a profile exists, and each is disabled
                // while a run is in progress.
                if (profile != null) {
                    OutlinedButton(onClick = onCompileApk, enabled = !isRunning) { Text("Build APK") }
                    OutlinedButton(onClick = onScaffoldAndroidApk, enabled = !isRunning) { Text("Scaffold APK files") }
                    OutlinedButton(onClick = { showLinkDialog = true }, enabled = !isRunning) { Text("Cloud build") }
                }
                // The install and share buttons both act on the same built file and are shown only
                // when one exists.
                builtApkFile?.let { apk ->
                    OutlinedButton(onClick = { onInstallBuilt(apk) }) { Text("Install APK") }
                    OutlinedButton(onClick = { onShareBuilt(apk) }) { Text("Share APK") }
                }
                // The badge button reopens a recommendation only while its popup is hidden, so the
                // popup and the badge are never on screen together.
                if (activeRecommendation != null && !showRecommendationPopup) {
                    OutlinedButton(onClick = onReopenRecommendation) { Text(activeRecommendation.badgeText, color = AccentOrange) }
                }
            }
            // One shared bar covers both project runs and recommendation installs.
            if (isRunning || isInstallingRecommendation) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives the log list all the height left after the controls and input row.
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(6.dp)
                    .testTag("output_logs")
            ) {
                // Entries are keyed by id, so ids must be unique within the list; any level not
                // listed below uses the default text color.
                items(logs, key = { it.id }) { entry ->
                    Text(
                        "${entry.timestamp} [${entry.tag}] ${entry.message}",
                        style = CodeTextStyle,
                        color = when (entry.level) {
                            LogLevel.STDERR -> AccentRed
                            LogLevel.WARN -> AccentOrange
                            LogLevel.SUCCESS -> AccentGreen
                            LogLevel.COMMAND, LogLevel.STEP -> AccentCyan
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                    )
                }
            }
            if (commandHistory.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the five most recent commands are offered, and tapping one fills the
                    // input without running it.
                    commandHistory.takeLast(5).forEach { past -> TextButton(onClick = { command = past }) { Text(past, fontSize = 11.sp) } }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = command,
                    onValueChange = { command = it },
                    label = { Text(workingDir.orEmpty().ifBlank { "$" }, maxLines = 1) },
                    singleLine = true,
                    modifier = Modifier.weight(1f).testTag("output_command_input")
                )
                // The command is sent untrimmed and the field is cleared right after; Send needs
                // both non-blank text and a profile.
                TextButton(
                    onClick = {
                        onSendTerminalCommand(command)
                        command = ""
                    },
                    enabled = command.isNotBlank() && profile != null,
                    modifier = Modifier.testTag("output_send_button")
                ) { Text("Send") }
            }
        }

        // The sheet is aligned to the bottom of the Box, kept above the reserved navigation
        // padding, and given 85% of the height, so the top of the column stays visible.
        if (showAiSheet) {
            OutputAiDebuggerSheet(
                messages = aiMessages,
                isGenerating = isAiGenerating,
                activeModelName = activeAiModelDisplayName,
                aiSwitcherState = aiSwitcherState,
                isFreeAi = isFreeAiModelsSelected,
                freeAiUnlockExpiryMs = freeAiUnlockExpiryMs,
                onGrantFreeAiUnlock = onGrantFreeAiUnlock,
                onSwitchToFreeAi = onSwitchToFreeAi,
                onDebugLogs = onAskAi,
                onStop = onCancelAiGeneration,
                onClearChat = onClearChat,
                onClose = { showAiSheet = false },
                onApplySingleFix = onApplySingleFix,
                onApplyAllFixes = onApplyAllFixes,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = bottomNavReservedPadding)
                    .fillMaxWidth()
                    .fillMaxHeight(0.85f)
            )
        }

        // Composed last in the Box, the preview fills the whole screen and covers both the
        // controls and the AI sheet until it is closed.
        webPreviewFile?.let { file ->
            Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).testTag("output_web_preview")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        file.name,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.weight(1f).padding(12.dp)
                    )
                    TextButton(onClick = onOpenHome) { Text("Home") }
                    TextButton(onClick = onCloseWebPreview) { Text("Close") }
                }
                // The factory creates the WebView once, while update loads the file as a file: URI
                // from File.toURI and runs again each time this view recomposes.
                AndroidView(factory = { WebView(it) }, update = { it.loadUrl(file.toURI().toString()) }, modifier = Modifier.fillMaxSize())
            }
        }
    }

    // Both conditions are needed: the flag alone does nothing without a recommendation to show,
    // and "Install & rerun" stays disabled while an install is running.
    if (showRecommendationPopup && activeRecommendation != null) {
        AlertDialog(
            onDismissRequest = onDismissRecommendationPopup,
            title = { Text(activeRecommendation.title) },
            text = {
                Column {
                    Text(activeRecommendation.description)
                    Text(activeRecommendation.installCommandPreview, style = CodeTextStyle)
                }
            },
            confirmButton = {
                TextButton(onClick = onAcceptRecommendation, enabled = !isInstallingRecommendation) { Text("Install & rerun") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = onDeclineRecommendation) { Text("Don't suggest") }
                    TextButton(onClick = onDismissRecommendationPopup) { Text("Not now") }
                }
            }
        )
    }

    // The fields are prefilled from the repo metadata, "main" when it has no default branch, and
    // the saved token; because they are remembered inside this branch, edits are lost on close and
    // the next open prefills them again.
    if (showLinkDialog) {
        var ownerRepo by remember { mutableStateOf(activeProjectRepoMeta?.linkedOwnerRepo.orEmpty()) }
        var branch by remember { mutableStateOf(activeProjectRepoMeta?.defaultBranch ?: "main") }
        var token by remember { mutableStateOf(githubToken) }
        // On confirm, the repo and branch are trimmed and a blank token becomes null; only a blank
        // repo disables the button.
        AlertDialog(
            onDismissRequest = { showLinkDialog = false },
            title = { Text("Build APK on GitHub") },
            text = {
                Column {
                    OutlinedTextField(ownerRepo, { ownerRepo = it }, label = { Text("owner/repo") }, singleLine = true)
                    OutlinedTextField(branch, { branch = it }, label = { Text("Branch") }, singleLine = true)
                    OutlinedTextField(token, { token = it }, label = { Text("Token") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLinkDialog = false
                        onLinkRepoAndBuild(ownerRepo.trim(), token.ifBlank { null }, branch.trim())
                    },
                    enabled = ownerRepo.isNotBlank()
                ) { Text("Link & build") }
            },
            dismissButton = { TextButton(onClick = { showLinkDialog = false }) { Text("Cancel") } }
        )
    }
}
