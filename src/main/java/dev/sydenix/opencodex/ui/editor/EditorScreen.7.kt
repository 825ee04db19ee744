package dev.sydenix.opencodex.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentOrange
import com.example.ui.theme.JetBrainsMono
import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult

// Title row of the push dialog: upload icon, heading and a subtitle that depends on whether a baseline exists.
@Composable
fun PushAllChangedFilesHeader(filesResult: ProjectGitHubFilesResult) {
    // Centers the icon against the two-line text column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The null content description marks the icon as decorative, so screen readers rely on the
        // heading text beside it.
        Icon(Icons.Default.CloudUpload, null, tint = AccentOrange)
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
        Column {
            Text(
                text = "Push Changes to GitHub",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The subtitle is the only part that changes with the result: it depends solely on
            // hasBaseline, and no other field of filesResult is read here.
            Text(
                text = if (filesResult.hasBaseline) "Tracks both AI & manual edits" else "Push workspace files to GitHub",
                color = AccentOrange,
                fontSize = 10.sp,
                fontFamily = JetBrainsMono
            )
        }
    }
}
