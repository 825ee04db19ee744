package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Branch-mode options of the push-all-changed-files dialog: three selectable
// rows, each with a radio button and two captions, plus a custom branch name
// field shown only for the custom mode.
// Modes: 1 = current branch, 0 = patch branch, 2 = new custom branch.
@Composable
private fun BranchModeOptions(
    branchMode: MutableIntState,
    currentBranch: String,
    customBranchName: MutableState<String>
) {
    // The mode codes do not follow display order: the rows run 1, 0, 2. Any other value selects no
    // radio button and hides the name field.
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {

        // Option: commit directly to current active branch
        Row(
            modifier = Modifier.fillMaxWidth().clickable { branchMode.intValue = 1 }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Row's clickable and the RadioButton's onClick must write the same code, so
            // tapping either the captions or the button selects this mode.
            RadioButton(
                selected = branchMode.intValue == 1,
                onClick = { branchMode.intValue = 1 }
            )
            Spacer(modifier = Modifier.width(6.dp))
            Column {
                // currentBranch is shown as given, so an empty string renders as "Current Branch
                // ()".
                Text("Current Branch ($currentBranch)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Text("Commit directly to active branch", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Option: reuse single dedicated AI patches branch
        Row(
            modifier = Modifier.fillMaxWidth().clickable { branchMode.intValue = 0 }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = branchMode.intValue == 0,
                onClick = { branchMode.intValue = 0 }
            )
            Spacer(modifier = Modifier.width(6.dp))
            Column {
                // The branch name here is only caption text and is not read by any selection
                // logic.
                Text("Patch Branch (opencodex/ai-patches)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Text("Reuses single patch branch (no branch clutter)", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Option: create a new branch
        Row(
            modifier = Modifier.fillMaxWidth().clickable { branchMode.intValue = 2 }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = branchMode.intValue == 2,
                onClick = { branchMode.intValue = 2 }
            )
            Spacer(modifier = Modifier.width(6.dp))
            Column {
                Text("Create New Branch", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Text("Create custom branch", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Custom branch name input shown only if mode 2 specified
        if (branchMode.intValue == 2) {
            // This field leaves the composition whenever another mode is picked, but
            // customBranchName is owned by the caller, so its text is kept and comes back on
            // reselecting mode 2. No trimming or validation happens here, so an empty or blank
            // name is passed on unchanged.
            OutlinedTextField(
                value = customBranchName.value,
                onValueChange = { customBranchName.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                label = { Text("Custom Branch Name") },
                singleLine = true
            )
        }
    }
}
