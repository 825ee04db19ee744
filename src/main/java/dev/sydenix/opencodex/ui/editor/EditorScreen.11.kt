package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentOrange
import com.example.ui.theme.JetBrainsMono
import dev.sydenix.opencodex.core.storage.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun pushAllChangedFilesList(
    displayedFiles: List<Pair<String, FileStatus>>,
    selectedPaths: SnapshotStateList<String>
) {
    Column(
        modifier = Modifier.padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the path is shown; the status is ignored here.
        displayedFiles.forEach { (path, _) ->
            val isSelected = path in selectedPaths
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // isSelected is read at composition, so a click adds only a path not yet
                        // listed and removes only one that is.
                        if (isSelected) selectedPaths.remove(path) else selectedPaths.add(path)
                    }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = { checked ->
                        if (checked) selectedPaths.add(path) else selectedPaths.remove(path)
                    }
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = path,
                    color = if (isSelected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = JetBrainsMono,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
fun pushAllChangedFilesConfirmButton(
    selectedFiles: List<Pair<String, FileStatus>>,
    repoInput: MutableState<String>,
    coroutineScope: CoroutineScope,
    preferencesManager: PreferencesManager,
    tokenInput: MutableState<String>,
    currentBranch: String,
    onPush: (
        owner: String,
        repo: String,
        files: List<Pair<String, FileStatus>>,
        commitMessage: String,
        branchName: String,
        createNew: Boolean
    ) -> Unit,
    branchMode: MutableIntState,
    customBranchName: MutableState<String>,
    commitMessageInput: MutableState<String>
) {
    // Enabling only needs a "/" somewhere; the click handler re-checks for exactly two non-blank
    // parts, so "a/b/c" enables the button but pushes nothing.
    val isEnabled = repoInputValue(repoInput).contains("/") &&
        selectedFiles.isNotEmpty() &&
        tokenInputValue(tokenInput).isNotBlank()

    Button(
        onClick = {
            val ownerRepoParts = repoInputValue(repoInput).trim().split("/").filter(String::isNotBlank)
            if (ownerRepoParts.size == 2 && selectedFiles.isNotEmpty()) {
                // The launched block is not awaited, so it may still be running when onPush is
                // called.
                coroutineScope.launch(block = pushAllChangedFilesPushBlock(preferencesManager, tokenInput))

                // Every branch of the when assigns both vals, so a new mode must set both.
                val targetBranch: String
                val createNew: Boolean
                // Mode 0 creates a fixed branch and mode 1 pushes to the current branch without
                // creating one. Any other value creates the custom name, falling back to
                // "feature/patch" when blank.
                when (branchModeValue(branchMode)) {
                    0 -> {
                        targetBranch = "opencodex/ai-patches"
                        createNew = true
                    }
                    1 -> {
                        targetBranch = currentBranch
                        createNew = false
                    }
                    else -> {
                        targetBranch = customBranchNameValue(customBranchName).trim().ifBlank { "feature/patch" }
                        createNew = true
                    }
                }

                // The trimmed commit message may be empty; it is passed on unchecked.
                onPush(
                    ownerRepoParts[0],
                    ownerRepoParts[1],
                    selectedFiles,
                    commitMessageValue(commitMessageInput).trim(),
                    targetBranch,
                    createNew
                )
            }
        },
        modifier = Modifier.testTag("push_all_github_confirm_button"),
        enabled = isEnabled,
        colors = ButtonDefaults.buttonColors(containerColor = AccentOrange)
    ) {
        pushAllChangedFilesButtonLabel(selectedFiles)
    }
}
