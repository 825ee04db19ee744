package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import dev.sydenix.opencodex.core.storage.PreferencesManager
import kotlinx.coroutines.launch

@Composable
private fun PushAllChangedFilesDialog(
    preferencesManager: PreferencesManager,
    onDismissed: () -> Unit
) {
    // This scope is cancelled when the dialog leaves composition, so a save still pending at
    // dismissal may not finish.
    val coroutineScope = rememberCoroutineScope()
    // These fields are held with remember, so they survive recomposition but reset each time the
    // dialog opens or the configuration changes.
    var repoInput by remember { mutableStateOf("") }
    var tokenInput by remember { mutableStateOf("") }
    var isTokenVisible by remember { mutableStateOf(false) }
    var commitMessageInput by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismissed,
        title = { Text("Push changed files") },
        text = {
            Column {
                OutlinedTextField(
                    value = repoInput,
                    onValueChange = { repoInput = it },
                    label = { Text("Target Repository (owner/repo)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = tokenInput,
                    onValueChange = {
                        tokenInput = it
                        // Persist the token as soon as it is edited
                        coroutineScope.launch {
                            // Each keystroke launches its own save with the full field text at
                            // that moment, so storage always receives whole values, never partial
                            // edits.
                            preferencesManager.saveGitHubToken(it)
                        }
                    },
                    label = {
                        Text(
                            if (tokenInput.isNotBlank()) "GitHub Token (PAT - Connected)"
                            else "GitHub Token (PAT - Required)"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = if (isTokenVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { isTokenVisible = !isTokenVisible }) {
                            Icon(
                                imageVector = if (isTokenVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                contentDescription = null
                            )
                        }
                    }
                )
                // The commit message may span several lines.
                OutlinedTextField(
                    value = commitMessageInput,
                    onValueChange = { commitMessageInput = it },
                    label = { Text("Commit Message") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismissed) {
                // Closing only calls onDismissed.
                Text("Close")
            }
        }
    )
}
