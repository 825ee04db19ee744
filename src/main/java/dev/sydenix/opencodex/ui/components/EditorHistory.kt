/*
 * Keeps bounded undo and redo stacks of editor snapshots, with the top of the undo stack as the
 * current state; push adds changed text and clears redo, undo moves the top onto redo, and redo
 * moves it back.
 */
package dev.sydenix.opencodex.ui.components

import androidx.compose.ui.text.input.TextFieldValue

class EditorHistory {
    private val undoStack = mutableListOf<TextFieldValue>()
    private val redoStack = mutableListOf<TextFieldValue>()
    private val maxHistory = 50

    fun push(value: TextFieldValue) {
        // Changes that leave the text the same, such as selection-only moves, are not recorded.
        if (undoStack.lastOrNull()?.text != value.text) {
            undoStack.add(value)
            if (undoStack.size > maxHistory) undoStack.removeAt(0)
            redoStack.clear()
        }
    }

    val canUndo: Boolean get() = undoStack.size > 1
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    fun undo(current: TextFieldValue): TextFieldValue? {
        // The bottom snapshot stays as the baseline, so undo needs at least two entries.
        return if (undoStack.size > 1) {
            redoStack.add(undoStack.removeAt(undoStack.lastIndex))
            undoStack.lastOrNull()
        } else null
    }

    fun redo(): TextFieldValue? {
        return if (redoStack.isNotEmpty()) {
            val next = redoStack.removeAt(redoStack.lastIndex)
            undoStack.add(next)
            next
        } else null
    }
}
