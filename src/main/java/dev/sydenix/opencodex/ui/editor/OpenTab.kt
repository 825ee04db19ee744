/*
 * Holds one editor tab's state in Compose snapshot state, so edits to the text, dirty flag or
 * chosen language trigger recomposition. The file item and edit history stay fixed for the tab's
 * lifetime.
 */
package dev.sydenix.opencodex.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import dev.sydenix.opencodex.core.syntax.Language
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.ui.components.EditorHistory

class OpenTab(
    val fileItem: FileItem,
    initialValue: TextFieldValue,
    initialDirty: Boolean = false,
    val history: EditorHistory = EditorHistory(),
    initialLanguage: Language? = null,
) {
    var textFieldValue by mutableStateOf(initialValue)
    var isDirty by mutableStateOf(initialDirty)
    var customLanguage by mutableStateOf(initialLanguage)
    /**
     * A language the user picked takes precedence; otherwise the file item's own language is used.
     */
    val effectiveLanguage: Language get() = customLanguage ?: fileItem.language
}
