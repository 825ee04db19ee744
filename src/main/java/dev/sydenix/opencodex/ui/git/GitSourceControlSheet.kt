/*
 * Builds a bottom sheet from a GitRepositoryStatus. It has a header with the branch, refresh and
 * close; a staging summary with Stage All and Unstage All; one scrolling list holding the merged
 * change rows followed by the commit history; and a commit field with its button. Checkboxes read
 * the caller's stagedPaths, and every toggle goes back through onToggleStaged. Only the commit
 * message is held here. The commit button chooses between the plain and the message-carrying git
 * action and then clears the field.
 */
package dev.sydenix.opencodex.ui.git

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextSecondary

import dev.sydenix.opencodex.domain.model.GitFileChange
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus

/**
 * Source control sheet: branch, changed and untracked files with stage checkboxes, commit message
 * and commit, and the commit log. Staging lives with the caller (stagedPaths).
 */
@Composable
fun GitSourceControlSheet(
    gitStatus: GitRepositoryStatus,
    stagedPaths: Set<String>,
    onToggleStaged: (String) -> Unit,
    onStageAll: () -> Unit,
    onUnstageAll: () -> Unit,
    onRunGitAction: () -> Unit,
    onRunGitActionWithMessage: (String) -> Unit,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The message survives recomposition but not the sheet leaving composition.
    var commitMessage by remember { mutableStateOf("") }
    // Staged, modified and untracked, each path once, in that order.
    val changes = (gitStatus.stagedFiles + gitStatus.modifiedFiles + gitStatus.untrackedFiles).distinctBy { it.relativePath }

    // Only the top corners are rounded. The caller's modifier is applied first, so its constraints
    // come before fillMaxWidth and the test tag.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("git_source_control_sheet"),
        color = DarkSurface,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Source Control", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Without a repository, the label reads No git repository instead of a branch,
                    // and the commit button below is disabled.
                    Text(
                        text = if (gitStatus.isInitialized) "Branch: ${gitStatus.currentBranch}" else "No git repository",
                        color = AccentCyan,
                        fontSize = 11.sp,
                        fontFamily = JetBrainsMono,
                        modifier = Modifier.testTag("git_branch_label")
                    )
                }
                IconButton(onClick = onRefresh, modifier = Modifier.testTag("git_refresh_button")) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = AccentCyan)
                }
                IconButton(onClick = onClose, modifier = Modifier.testTag("git_close_button")) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = MaterialTheme.colorScheme.onSurface)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The numerator counts every entry in stagedPaths, whether or not it is listed.
                // For example, 2 checked rows out of 5 listed paths show 2/5.
                Text(
                    text = "CHANGES (${stagedPaths.size}/${changes.size} staged)",
                    modifier = Modifier.weight(1f),
                    color = TextSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                // Stage All and Unstage All only raise callbacks. The checkboxes change once the
                // caller passes back a new stagedPaths.
                TextButton(onClick = onStageAll, modifier = Modifier.testTag("git_stage_all_button")) {
                    Text("Stage All", color = AccentCyan, fontSize = 11.sp)
                }
                TextButton(onClick = onUnstageAll, modifier = Modifier.testTag("git_unstage_all_button")) {
                    Text("Unstage All", color = AccentCyan, fontSize = 11.sp)
                }
            }

            // Weight 1f gives the list the height left between the header and the commit controls,
            // so long lists scroll instead of pushing the button off. Change rows are keyed by
            // relativePath, which distinctBy made unique. distinctBy keeps the first occurrence,
            // so a path listed as both staged and modified shows the staged entry's status.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                items(changes, key = { "change:" + it.relativePath }) { change ->
                    GitChangeRow(change, change.relativePath in stagedPaths) { onToggleStaged(change.relativePath) }
                }
                // History shares one LazyColumn with the changes. The "change:" and "commit:" key
                // prefixes keep a path from ever colliding with a hash. The HISTORY header is left
                // out when there are no commits.
                if (gitStatus.commits.isNotEmpty()) {
                    item {
                        Text(
                            text = "HISTORY",
                            modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                            color = TextSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Each history row shows at most the first seven characters of the hash, then
                    // the message cut to one line.
                    items(gitStatus.commits, key = { "commit:" + it.hash }) { commit ->
                        Row(modifier = Modifier.padding(vertical = 3.dp)) {
                            Text(commit.hash.take(7), color = AccentOrange, fontSize = 11.sp, fontFamily = JetBrainsMono)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = commit.message,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }

            // When Commit is pressed, the message is trimmed only on sending, so "  fix  " commits
            // as "fix". A space-only field counts as blank and runs onRunGitAction instead. The
            // field is cleared on either path, whatever the callback does. The button's enabled
            // state depends only on isInitialized, not on how many paths are staged.
            OutlinedTextField(
                value = commitMessage,
                onValueChange = { commitMessage = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("git_commit_message_input"),
                placeholder = { Text("Commit message") },
                singleLine = true
            )
            // A typed message commits with it; an empty field makes a quick commit.
            Button(
                onClick = {
                    if (commitMessage.isNotBlank()) onRunGitActionWithMessage(commitMessage.trim()) else onRunGitAction()
                    commitMessage = ""
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .testTag("git_commit_button"),
                enabled = gitStatus.isInitialized,
                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
            ) {
                // The color is set on the Text itself, so the label stays black even when the
                // button is disabled.
                Text("Commit", color = Color.Black, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * One change row. Tapping the row or the checkbox calls onToggle once. The status enum's name is
 * shown unchanged at the end.
 */
@Composable
private fun GitChangeRow(change: GitFileChange, isStaged: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .testTag("git_change_" + change.relativePath),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox ignores the Boolean it receives and only reports a toggle, so its checked
        // state always follows isStaged from the caller.
        Checkbox(checked = isStaged, onCheckedChange = { onToggle() })
        Text(
            text = change.relativePath,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontFamily = JetBrainsMono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(change.status.name, color = TextSecondary, fontSize = 9.sp)
    }
}
