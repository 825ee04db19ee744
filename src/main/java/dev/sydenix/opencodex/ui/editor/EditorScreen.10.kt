package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentOrange
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult

/**
 * Each A/B pair writes the same value. The branch modes used here are 0, 1 and 2.
 */
private fun selectBranchMode1A(branchMode: MutableIntState) {
    branchMode.intValue = 1
}

private fun selectBranchMode1B(branchMode: MutableIntState) {
    branchMode.intValue = 1
}

private fun selectBranchMode0A(branchMode: MutableIntState) {
    branchMode.intValue = 0
}

private fun selectBranchMode0B(branchMode: MutableIntState) {
    branchMode.intValue = 0
}

private fun selectBranchMode2A(branchMode: MutableIntState) {
    branchMode.intValue = 2
}

private fun selectBranchMode2B(branchMode: MutableIntState) {
    branchMode.intValue = 2
}

private fun onCustomBranchNameChange(customBranchName: MutableState<String>, it: String) {
    customBranchName.value = it
}

/**
 * Setting false makes the changed-files label the highlighted one.
 */
private fun hideAllFiles(showAllFiles: MutableState<Boolean>) {
    showAllFiles.value = false
}

@Composable
private fun ChangedFilesLabel(filesResult: ProjectGitHubFilesResult, showAllFiles: MutableState<Boolean>) {
    val s = "Changed (" + filesResult.changedFiles.size + ")"
    // Bold text and AccentOrange mark this label as active while showAllFiles is false.
    // AllFilesLabel uses the opposite test, so exactly one of the two is highlighted.
    val weight = if (!showAllFiles.value) FontWeight.Bold else FontWeight.Medium
    val accentOrangeColor = if (!showAllFiles.value) {
        AccentOrange
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(
        text = s,
        modifier = Modifier.padding(vertical = 6.dp),
        color = accentOrangeColor,
        fontSize = 11.sp,
        fontWeight = weight,
        textAlign = TextAlign.Center
    )
}

private fun showAllFilesTrue(showAllFiles: MutableState<Boolean>) {
    showAllFiles.value = true
}

@Composable
private fun AllFilesLabel(filesResult: ProjectGitHubFilesResult, showAllFiles: MutableState<Boolean>) {
    val s = "All Files (" + filesResult.allFiles.size + ")"
    val weight = if (showAllFiles.value) FontWeight.Bold else FontWeight.Medium
    val accentCyanColor = if (showAllFiles.value) {
        AccentCyan
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(
        text = s,
        modifier = Modifier.padding(vertical = 6.dp),
        color = accentCyanColor,
        fontSize = 11.sp,
        fontWeight = weight,
        textAlign = TextAlign.Center
    )
}

// Clears the selection when every displayed file is selected, otherwise selects all displayed files.
private fun toggleSelectAll(selectedPaths: SnapshotStateList<String>, displayedFiles: List<Pair<String, *>>) {
    // Only the counts are compared, so with 3 displayed files any 3 selected paths count as all
    // selected and get cleared.
    if (selectedPaths.size == displayedFiles.size) {
        selectedPaths.clear()
    } else {
        // Clearing first leaves exactly the displayed paths, so a path selected earlier is neither
        // kept nor listed twice.
        selectedPaths.clear()
        selectedPaths.addAll(displayedFiles.map { it.first })
    }
}

@Composable
private fun RowScope.SelectAllLabel(selectedPaths: SnapshotStateList<String>, displayedFiles: List<Pair<String, *>>) {
    // Uses the same count test as toggleSelectAll, so the label names what a tap will do.
    val s = if (selectedPaths.size == displayedFiles.size) "Deselect All" else "Select All"
    Text(
        text = s,
        color = AccentCyan,
        fontSize = 11.sp
    )
}
