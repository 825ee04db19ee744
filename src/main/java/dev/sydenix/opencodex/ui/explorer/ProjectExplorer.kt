/*
 * Shows a header with the project name and its create, import and refresh buttons, then a
 * three-tab row. Below that, one of three panes is chosen by selectedTab: the FileItem tree passed
 * in, the index rows collected from roomFilesFlow, or the git branch and commit log. Header
 * buttons, tree-row menus and the index pane all open one shared name dialog by setting nameDialog
 * to a NameRequest. Confirming the dialog sends the trimmed name to the tree, rename or index
 * callback that matches the request's kind. Only the selected tab and that request are held here;
 * expansion, selection and the file list all come in as parameters.
 */
package dev.sydenix.opencodex.ui.explorer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.AccentRed
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextSecondary

import dev.sydenix.opencodex.data.local.db.ProjectFileEntity
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.GitRepositoryStatus
import dev.sydenix.opencodex.domain.model.Project
import kotlinx.coroutines.flow.Flow

/**
 * The drawer's explorer: the project's file tree, its Room file index and its git state, one tab each.
 * Every change goes out through the callbacks; the name dialog is the only state kept here.
 */
@Composable
fun ProjectExplorer(
    projectName: String,
    files: List<FileItem>,
    selectedFilePath: String?,
    onFileClick: (FileItem) -> Unit,
    onFolderToggle: (FileItem) -> Unit,
    onCreateFile: (parentPath: String, name: String) -> Unit,
    onCreateFolder: (parentPath: String, name: String) -> Unit,
    onRenameItem: (FileItem, String) -> Unit,
    onDeleteItem: (FileItem) -> Unit,
    onRefresh: () -> Unit,
    gitStatus: GitRepositoryStatus,
    onGitRefresh: () -> Unit,
    onGitSync: () -> Unit,
    project: Project,
    roomFilesFlow: Flow<List<ProjectFileEntity>>,
    onRoomCreateFile: (projectId: String, parentPath: String, name: String) -> Unit,
    onRoomCreateDirectory: (projectId: String, parentPath: String, name: String) -> Unit,
    onRoomDeleteFile: (ProjectFileEntity) -> Unit,
    onRoomSyncToDisk: () -> Unit,
    onImportSafFiles: ((parentDir: String) -> Unit)?
) {
    // The tab starts at FILES whenever the explorer enters composition, because remember is lost
    // when it leaves. TabRow reads the ordinal, so the enum's order is the on-screen tab order.
    var selectedTab by remember { mutableStateOf(ExplorerTab.FILES) }
    // The name dialog: what it creates or renames, and in which folder ("" is the project root).
    var nameDialog by remember { mutableStateOf<NameRequest?>(null) }

    Column(modifier = Modifier.fillMaxSize().testTag("project_explorer")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = projectName,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Header buttons pass an empty parentPath. Tree-row menus pass the folder's own path
            // instead, so the callbacks receive both forms.
            IconButton(onClick = { nameDialog = NameRequest(NameKind.FILE, "") }, modifier = Modifier.testTag("explorer_new_file_button")) {
                Icon(Icons.Default.Add, contentDescription = "New File", tint = AccentCyan)
            }
            IconButton(onClick = { nameDialog = NameRequest(NameKind.FOLDER, "") }, modifier = Modifier.testTag("explorer_new_folder_button")) {
                Icon(Icons.Default.CreateNewFolder, contentDescription = "New Folder", tint = AccentCyan)
            }
            // Import is shown only when the caller supplies onImportSafFiles. The same null check
            // later hides the per-folder Import Files Here entry.
            if (onImportSafFiles != null) {
                IconButton(onClick = { onImportSafFiles("") }, modifier = Modifier.testTag("explorer_import_button")) {
                    Icon(Icons.Default.FileUpload, contentDescription = "Import Files", tint = AccentCyan)
                }
            }
            IconButton(onClick = onRefresh, modifier = Modifier.testTag("explorer_refresh_button")) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = AccentCyan)
            }
        }

        // Tabs are built from ExplorerTab.entries, and the when choosing each label is exhaustive.
        // A new enum constant therefore needs a label there before this compiles, and it also
        // needs a pane in the when below.
        TabRow(selectedTabIndex = selectedTab.ordinal) {
            ExplorerTab.entries.forEach { tab ->
                Tab(
                    selected = selectedTab == tab,
                    onClick = { selectedTab = tab },
                    modifier = Modifier.testTag("explorer_tab_" + tab.name),
                    text = {
                        Text(
                            text = when (tab) {
                                ExplorerTab.FILES -> "Files"
                                ExplorerTab.ROOM_FS -> "Index"
                                ExplorerTab.GIT_HISTORY -> "Git"
                            },
                            fontSize = 11.sp
                        )
                    }
                )
            }
        }

        when (selectedTab) {
            ExplorerTab.FILES -> LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // flattenTree turns the nested children into depth-tagged rows. Rows are keyed by
                // path, so paths must be unique across the whole flattened tree because LazyColumn
                // rejects duplicate keys. A tap sends folders to onFolderToggle and files to
                // onFileClick. The rename request carries the item itself so the dialog can
                // prefill its name.
                items(flattenTree(files), key = { it.first.path }) { (item, depth) ->
                    FileTreeRow(
                        item = item,
                        depth = depth,
                        isSelected = item.path == selectedFilePath,
                        onClick = { if (item.isDirectory) onFolderToggle(item) else onFileClick(item) },
                        onNewFile = { nameDialog = NameRequest(NameKind.FILE, item.path) },
                        onNewFolder = { nameDialog = NameRequest(NameKind.FOLDER, item.path) },
                        onRename = { nameDialog = NameRequest(NameKind.RENAME, item.path, item) },
                        onDelete = { onDeleteItem(item) },
                        onImport = onImportSafFiles?.let { { it(item.path) } }
                    )
                }
            }

            ExplorerTab.ROOM_FS -> {
                // collectAsState starts from an empty list, so the pane stays empty until the flow
                // first emits. Collection stops when another tab is chosen, because this branch
                // then leaves composition.
                val roomFiles by roomFilesFlow.collectAsState(initial = emptyList())
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Index entries are always created under project.rootPath, not under the empty
                    // path the Files header uses. The index pane offers no per-folder creation.
                    TextButton(onClick = { nameDialog = NameRequest(NameKind.ROOM_FILE, project.rootPath) }, modifier = Modifier.testTag("room_new_file_button")) {
                        Text("New File", fontSize = 11.sp, color = AccentCyan)
                    }
                    TextButton(onClick = { nameDialog = NameRequest(NameKind.ROOM_FOLDER, project.rootPath) }, modifier = Modifier.testTag("room_new_folder_button")) {
                        Text("New Folder", fontSize = 11.sp, color = AccentCyan)
                    }
                    // Sync only raises onRoomSyncToDisk; nothing in this pane reloads the Files
                    // tab afterwards.
                    TextButton(onClick = onRoomSyncToDisk, modifier = Modifier.testTag("room_sync_button")) {
                        Text("Sync", fontSize = 11.sp, color = AccentGreen)
                    }
                }
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Index rows are keyed by path but display relativePath. Delete goes straight
                    // to onRoomDeleteFile, with no confirmation dialog in this code.
                    items(roomFiles, key = { it.path }) { entity ->
                        Row(modifier = Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = if (entity.isDirectory) Icons.Default.Folder else Icons.Default.Description,
                                contentDescription = null,
                                tint = if (entity.isDirectory) AccentOrange else TextSecondary,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = entity.relativePath,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 12.sp,
                                fontFamily = JetBrainsMono,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            IconButton(onClick = { onRoomDeleteFile(entity) }, modifier = Modifier.testTag("room_delete_" + entity.relativePath)) {
                                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = AccentRed, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
            }

            ExplorerTab.GIT_HISTORY -> Column(modifier = Modifier.weight(1f).fillMaxWidth().padding(12.dp)) {
                // With no repository, the pane's only action is wired to onGitSync, so that
                // callback is what runs when the user asks to initialize.
                if (!gitStatus.isInitialized) {
                    Text("No git repository in this project.", color = TextSecondary, fontSize = 12.sp)
                    TextButton(onClick = onGitSync, modifier = Modifier.testTag("explorer_git_init_button")) {
                        Text("Initialize Repository", color = AccentGreen)
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Branch: ${gitStatus.currentBranch}",
                            modifier = Modifier.weight(1f),
                            color = AccentCyan,
                            fontSize = 12.sp,
                            fontFamily = JetBrainsMono
                        )
                        IconButton(onClick = onGitRefresh, modifier = Modifier.testTag("explorer_git_refresh_button")) {
                            Icon(Icons.Default.Refresh, contentDescription = "Refresh Git", tint = AccentCyan)
                        }
                    }
                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // Commits are keyed by hash. take(7) shows at most the first seven
                        // characters, and a shorter hash prints whole before the author.
                        items(gitStatus.commits, key = { it.hash }) { commit ->
                            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                                Text(commit.message, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, maxLines = 2)
                                Text(
                                    text = commit.hash.take(7) + " • " + commit.author,
                                    color = TextSecondary,
                                    fontSize = 10.sp,
                                    fontFamily = JetBrainsMono
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Column whenever nameDialog is set. remember(request) resets
    // the typed text for each new request, and prefills it with the item's name only for a rename,
    // since only RENAME requests carry an item.
    nameDialog?.let { request ->
        var name by remember(request) { mutableStateOf(request.item?.name ?: "") }
        AlertDialog(
            onDismissRequest = { nameDialog = null },
            title = {
                Text(
                    when (request.kind) {
                        NameKind.FILE, NameKind.ROOM_FILE -> "New File"
                        NameKind.FOLDER, NameKind.ROOM_FOLDER -> "New Folder"
                        NameKind.RENAME -> "Rename"
                    }
                )
            },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().testTag("explorer_name_input"),
                    singleLine = true,
                    placeholder = { Text("Name") }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clean = name.trim()
                        when (request.kind) {
                            // Each kind goes to its own callback with the trimmed name; for
                            // example, "  Main.kt " reaches onCreateFile as "Main.kt". OK is
                            // disabled while the text is blank, so an empty or space-only name
                            // never gets here. A name that already exists is not checked in this
                            // code. The dialog closes after the callback returns.
                            NameKind.FILE -> onCreateFile(request.parentPath, clean)
                            NameKind.FOLDER -> onCreateFolder(request.parentPath, clean)
                            // Only the tree row's rename action sets item, so the !! holds for
                            // every RENAME request built in this file.
                            NameKind.RENAME -> onRenameItem(request.item!!, clean)
                            // The two index kinds also pass project.id, ahead of the parent path
                            // and the name.
                            NameKind.ROOM_FILE -> onRoomCreateFile(project.id, request.parentPath, clean)
                            NameKind.ROOM_FOLDER -> onRoomCreateDirectory(project.id, request.parentPath, clean)
                        }
                        nameDialog = null
                    },
                    enabled = name.isNotBlank(),
                    modifier = Modifier.testTag("explorer_name_confirm")
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { nameDialog = null }) { Text("Cancel") }
            }
        )
    }
}

/**
 * FILE, FOLDER and RENAME go to the tree callbacks, while ROOM_FILE and ROOM_FOLDER go to the
 * index callbacks. The dialog title groups all five kinds as New File, New Folder or Rename.
 */
private enum class NameKind { FILE, FOLDER, RENAME, ROOM_FILE, ROOM_FOLDER }

/**
 * parentPath is where a new entry goes; a rename stores the item's own path here. item is non-null
 * only for RENAME.
 */
private data class NameRequest(val kind: NameKind, val parentPath: String, val item: FileItem? = null)

// The tree as shown: each item with its depth, followed by the children the tree was loaded with.
private fun flattenTree(items: List<FileItem>, depth: Int = 0): List<Pair<FileItem, Int>> =
    items.flatMap { item ->
        listOf(item to depth) + flattenTree(item.children, depth + 1)
    }

/**
 * Draws one tree row indented 12 dp plus 14 dp per depth level, so depth 2 starts at 40 dp. Its
 * own menuOpen state controls the overflow menu, and every menu action closes that menu before
 * calling back.
 */
@Composable
private fun FileTreeRow(
    item: FileItem,
    depth: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    onNewFile: () -> Unit,
    onNewFolder: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onImport: (() -> Unit)?
) {
    // menuOpen lives with each row. Because the LazyColumn keys rows by path, a row keeps this
    // state while rows above it are added or removed.
    var menuOpen by remember { mutableStateOf(false) }
    // Background and clickable come before padding, so the 12% AccentCyan selection tint and the
    // tap area both cover the indent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) AccentCyan.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(start = (12 + depth * 14).dp)
            .testTag("explorer_item_" + item.name),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Files get a document icon. Folders get an open-folder icon when isExpanded is true and a
        // closed one otherwise.
        Icon(
            imageVector = when {
                !item.isDirectory -> Icons.Default.Description
                item.isExpanded -> Icons.Default.FolderOpen
                else -> Icons.Default.Folder
            },
            contentDescription = null,
            tint = if (item.isDirectory) AccentOrange else TextSecondary,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = item.name,
            modifier = Modifier.weight(1f),
            color = if (isSelected) AccentCyan else MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontFamily = JetBrainsMono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Box {
            IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("explorer_menu_" + item.name)) {
                Icon(Icons.Default.MoreVert, contentDescription = "Actions", tint = TextSecondary, modifier = Modifier.size(16.dp))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Only folders get New File, New Folder and Import entries. Rename and Delete
                // appear for every item, and Delete calls back without any confirmation here.
                if (item.isDirectory) {
                    // Setting menuOpen to false first closes the menu before the callback opens
                    // the name dialog.
                    DropdownMenuItem(text = { Text("New File") }, onClick = { menuOpen = false; onNewFile() })
                    DropdownMenuItem(text = { Text("New Folder") }, onClick = { menuOpen = false; onNewFolder() })
                    if (onImport != null) {
                        DropdownMenuItem(text = { Text("Import Files Here") }, onClick = { menuOpen = false; onImport() })
                    }
                }
                DropdownMenuItem(text = { Text("Rename") }, onClick = { menuOpen = false; onRename() })
                DropdownMenuItem(text = { Text("Delete", color = AccentRed) }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}
