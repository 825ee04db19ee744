package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AccentOrange
import dev.sydenix.opencodex.core.git.GitManager
import dev.sydenix.opencodex.core.git.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.CoroutineScope

// Action buttons of the editor top bar.
@Composable
private fun RowScope.editorTopBarActions(
    onOpenSettings: () -> Unit,
    onOpenOutput: () -> Unit,
    showPushGitHubDialog: MutableState<Boolean>,
    showCommandPalette: MutableState<Boolean>,
    isAiSheetOpen: MutableState<Boolean>,
    isGitSheetOpen: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    gitManager: GitManager,
    project: Project,
    gitStatus: MutableState<GitRepositoryStatus>,
    stagedPaths: MutableState<Set<String>>
) {
    // Every action button is 38dp with a 20dp icon; the test tags give UI tests stable handles.
    IconButton(
        onClick = onOpenOutput,
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_output_button")
    ) {
        Icon(Icons.Default.Terminal, contentDescription = "Output Logs", modifier = Modifier.size(20.dp))
    }
    // This sets rather than toggles, so tapping again while the palette is shown keeps it open.
    IconButton(
        onClick = { showCommandPalette.value = true },
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_command_palette_button")
    ) {
        Icon(Icons.Default.Search, contentDescription = "Command Palette", modifier = Modifier.size(20.dp))
    }
    // The handler is rebuilt only when the scope or project changes; the other captured states are
    // the ones from the composition that built it.
    val onGitClick = remember(coroutineScope, project) {
        {
            // Flip first, so the check below sees the new state and the refresh runs only on
            // opening, never on closing.
            isGitSheetOpen.value = !isGitSheetOpen.value
            if (isGitSheetOpen.value) {
                refreshGit(coroutineScope, gitManager, project, stagedPaths, gitStatus)
            }
        }
    }
    IconButton(
        onClick = onGitClick,
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_git_button")
    ) {
        // Highlight the Git icon while there are staged or modified files.
        val tint = if (gitStatus.value.isInitialized && (gitStatus.value.stagedFiles.isNotEmpty() || gitStatus.value.modifiedFiles.isNotEmpty())) AccentOrange else MaterialTheme.colorScheme.onSurface
        // An uninitialized repository always keeps the default tint, whatever its file lists hold.
        Icon(Icons.Default.AccountTree, contentDescription = "Git Source Control", modifier = Modifier.size(20.dp), tint = tint)
    }
    // Unlike the Git button, toggling this sheet starts no load of its own.
    IconButton(
        onClick = { isAiSheetOpen.value = !isAiSheetOpen.value },
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_ai_button")
    ) {
        Icon(Icons.Default.Psychology, contentDescription = "AI Coding Assistant", modifier = Modifier.size(20.dp))
    }
    // This only raises the dialog flag; no push starts from this tap.
    IconButton(
        onClick = { showPushGitHubDialog.value = true },
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_push_github_button")
    ) {
        Icon(Icons.Default.CloudUpload, contentDescription = "Push to GitHub", modifier = Modifier.size(20.dp))
    }
    IconButton(
        onClick = onOpenSettings,
        modifier = Modifier
            .size(38.dp)
            .testTag("editor_settings_button")
    ) {
        Icon(Icons.Outlined.Settings, contentDescription = "Project Settings", modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun editorSnackbar(
    snackbarHostState: SnackbarHostState
) {
    SnackbarHost(
        hostState = snackbarHostState
    )
}
