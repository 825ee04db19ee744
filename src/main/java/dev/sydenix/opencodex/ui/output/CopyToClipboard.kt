/*
 * Copies text to the Compose clipboard and confirms with a short toast.
 */
package dev.sydenix.opencodex.ui.output

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyToClipboard(
    private val clipboardManager: ClipboardManager,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(txt: String) {
        // The string is wrapped in an AnnotatedString because this ClipboardManager's setText
        // takes that type.
        clipboardManager.setText(AnnotatedString(txt))
        Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
    }
}
