/*
 * Shows a modal dialog for sending a set of AI-produced file changes to a GitHub repository as one
 * commit. The caller passes the files, an optional default "owner/repo" and the current branch.
 * Local Compose state holds the repo text, the branch mode, a custom branch name and the commit
 * message. When confirmed, the repo text is split into owner and repo, and the branch mode becomes
 * a branch name plus an is-new flag. Everything goes out through onConfirmPush, and then onDismiss
 * closes the dialog, so any network work belongs to the caller.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.JetBrainsMono
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The files are (path, content) pairs, though only the path is read in the list below. The
 * function emits UI and hands the actual commit to onConfirmPush. The owner and repo arrive as
 * separate strings, and isNewBranch tells the caller whether the target branch should be treated
 * as one to create.
 */
@Composable
fun AiCommitAndPushDialog(
    isOpen: Boolean,
    targetFiles: List<Pair<String, String>>,
    defaultOwnerRepo: String = "",
    currentBranch: String = "main",
    onDismiss: () -> Unit,
    onConfirmPush: (owner: String, repo: String, files: List<Pair<String, String>>, message: String, targetBranch: String, isNewBranch: Boolean) -> Unit
) {
    // Returning before any remember call means a closed dialog composes nothing and drops its
    // remembered state. Reopening it therefore starts fresh, with a new timestamped branch name
    // and a regenerated commit message.
    if (!isOpen) return

    // Dedicated AI branch — one single branch, never spawns new ones
    val dedicatedAiBranch = "opencodex/ai-patches"

    // Auto-generate a short-date new branch for manual override
    val defaultNewBranchName = remember {
        // The pattern uses a two-digit month and day plus hour and minute, so 7 March at 14:05
        // gives "ai-feature-0307-1405". Locale.US keeps the digits ASCII whatever the device
        // locale is. The name is computed once per opening, because it sits in remember.
        val sdf = SimpleDateFormat("MMdd-HHmm", Locale.US)
        "ai-feature-${sdf.format(Date())}"
    }

    // This is keyed on defaultOwnerRepo, so if the caller supplies a different default while the
    // dialog is open, the field resets to it and discards what the user typed.
    var ownerRepoInput by remember(defaultOwnerRepo) { mutableStateOf(defaultOwnerRepo) }
    // "ai_branch" | "current" | "custom"
    var branchMode by remember { mutableStateOf("ai_branch") }
    // The field is pre-filled with the timestamped name, so custom mode is usable without typing
    // anything.
    var customBranchName by remember { mutableStateOf(defaultNewBranchName) }
    // This is built once from targetFiles at first composition and is not re-derived if the list
    // changes later. One file "src/A.kt" gives "feat(ai): update src/A.kt via OpenCodex AI", and
    // three files give "feat(ai): update 3 files via OpenCodex AI".
    var commitMessageInput by remember { mutableStateOf("feat(ai): update ${if (targetFiles.size == 1) targetFiles[0].first else "${targetFiles.size} files"} via OpenCodex AI") }

    // Tapping outside the dialog or pressing back triggers onDismissRequest, which behaves exactly
    // like Cancel: nothing is pushed.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Text(
                text = "Push AI Commit to GitHub",
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "Commit AI-generated code directly to your GitHub repository and automatically push.",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Target Files list
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    Column(modifier = Modifier.padding(8.dp)) {
                        Text(
                            text = "Target Files (${targetFiles.size}):",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Only the first four paths are listed, which keeps the box short for
                        // large change sets. The content half of each pair is ignored here.
                        targetFiles.take(4).forEach { (fPath, _) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.Description,
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = AccentCyan
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = fPath,
                                    fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontFamily = JetBrainsMono
                                )
                            }
                        }
                        // This pairs with take(4) above. For 7 files, four rows are shown,
                        // followed by "+ 3 more files...". The start padding lines the text up
                        // roughly with the path text after the 12dp icon.
                        if (targetFiles.size > 4) {
                            Text(
                                text = "+ ${targetFiles.size - 4} more files...",
                                fontSize = 10.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(start = 16.dp)
                            )
                        }
                    }
                }

                // Input owner/repo
                OutlinedTextField(
                    value = ownerRepoInput,
                    onValueChange = { ownerRepoInput = it },
                    modifier = Modifier.fillMaxWidth().testTag("ai_push_repo_input"),
                    label = { Text("GitHub repo (owner/repo)") },
                    placeholder = { Text("username/repo-name") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = AccentCyan,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline
                    )
                )

                // Branch mode selector
                Text(
                    text = "Target Branch:",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // Option 1: Dedicated AI branch (default)
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { branchMode = "ai_branch" },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the RadioButton and the surrounding clickable Row set the same mode, so
                    // tapping either the circle or the label selects the option.
                    RadioButton(
                        selected = branchMode == "ai_branch",
                        onClick = { branchMode = "ai_branch" },
                        colors = RadioButtonDefaults.colors(selectedColor = AccentCyan)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "Dedicated AI Branch",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // The fixed branch name is shown so the user knows exactly where the
                            // commit will land in this mode.
                            Text(
                                text = "($dedicatedAiBranch)",
                                fontSize = 11.sp,
                                color = AccentCyan,
                                fontFamily = JetBrainsMono
                            )
                        }
                        Text(
                            text = "Reuses 1 single branch for all AI patches (no branch spam)",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Option 2: Commit to current selected branch directly
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { branchMode = "current" },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same double handler as above. Choosing this mode sends currentBranch with
                    // isNewBranch set to false.
                    RadioButton(
                        selected = branchMode == "current",
                        onClick = { branchMode = "current" },
                        colors = RadioButtonDefaults.colors(selectedColor = AccentCyan)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column {
                        // The label shows currentBranch as given, while the confirm handler passes
                        // a trimmed copy, so surrounding spaces appear here but not in what is
                        // sent.
                        Text(
                            text = "Update in current branch ($currentBranch)",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            text = "Direct commit to $currentBranch",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Option 3: Manual custom branch name
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { branchMode = "custom" },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Choosing this mode reveals the branch-name field below and makes the confirm
                    // button depend on that name being non-blank.
                    RadioButton(
                        selected = branchMode == "custom",
                        onClick = { branchMode = "custom" },
                        colors = RadioButtonDefaults.colors(selectedColor = AccentCyan)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column {
                        Text(
                            text = "Manually create new branch",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            text = "Custom branch for this specific change",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Custom branch name text field
                if (branchMode == "custom") {
                    // The field is composed only in custom mode. customBranchName lives outside
                    // it, so a name typed here survives switching to another mode and back.
                    OutlinedTextField(
                        value = customBranchName,
                        onValueChange = { customBranchName = it },
                        modifier = Modifier.fillMaxWidth().testTag("ai_push_branch_input"),
                        label = { Text("New Branch Name") },
                        placeholder = { Text("my-custom-branch") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = AccentCyan,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline
                        )
                    )
                }

                // Commit message input
                OutlinedTextField(
                    value = commitMessageInput,
                    onValueChange = { commitMessageInput = it },
                    modifier = Modifier.fillMaxWidth().testTag("ai_push_commit_msg_input"),
                    label = { Text("Commit Message") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = AccentCyan,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline
                    )
                )
            }
        },
        confirmButton = {
            val isEnabled = ownerRepoInput.contains("/") &&
                    (branchMode != "custom" || customBranchName.isNotBlank()) &&
                    targetFiles.isNotEmpty()

            Button(
                onClick = {
                    val parts = ownerRepoInput.trim().split("/").filter { it.isNotBlank() }
                    if (parts.size == 2 && targetFiles.isNotEmpty()) {
                        // The mode string maps to a branch and an is-new flag: "ai_branch" gives
                        // the fixed branch with true, and "custom" gives the trimmed typed name
                        // with true. Any other value, which in practice is "current", gives the
                        // trimmed currentBranch with false. The handler itself never checks
                        // whether the branch already exists.
                        val (targetBranch, isNew) = when (branchMode) {
                            "ai_branch" -> Pair(dedicatedAiBranch, true)
                            "custom"    -> Pair(customBranchName.trim(), true)
                            else        -> Pair(currentBranch.trim(), false)
                        }
                        // The earlier check guarantees exactly two non-blank segments at this
                        // point. For example, " alice/proj/ " trims and splits to ["alice",
                        // "proj", ""], and filtering the blank leaves owner "alice" and repo
                        // "proj". The input "alice/" leaves one part, so this call is skipped and
                        // the dialog stays open. The commit message is trimmed but may still be
                        // empty.
                        onConfirmPush(
                            parts[0],
                            parts[1],
                            targetFiles,
                            commitMessageInput.trim(),
                            targetBranch,
                            isNew
                        )
                        // The dialog closes as soon as the callback returns, without waiting for
                        // any result. Any progress or error reporting for the push therefore has
                        // to come from the caller.
                        onDismiss()
                    }
                },
                modifier = Modifier.testTag("ai_push_confirm_button"),
                enabled = isEnabled,
                colors = ButtonDefaults.buttonColors(containerColor = AccentCyan)
            ) {
                // Black text is used on the AccentCyan container here, instead of a theme colour.
                Text(
                    text = "Commit & Push",
                    fontWeight = FontWeight.Bold,
                    color = Color.Black
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel only calls onDismiss, and onConfirmPush is never invoked on this path.
                Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    )
}
