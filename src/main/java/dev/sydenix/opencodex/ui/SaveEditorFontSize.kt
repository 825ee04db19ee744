package dev.sydenix.opencodex.ui

/**
 * Persist the editor font size preference.
 */
suspend fun saveEditorFontSize(viewModel: OpenCodexViewModel, fontSize: Float) {
    // Passed through unchanged; no range check or rounding happens here.
    viewModel.preferencesManager.setEditorFontSize(fontSize)
}
