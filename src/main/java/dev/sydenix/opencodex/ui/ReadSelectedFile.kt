package dev.sydenix.opencodex.ui

/**
 * Read file content through the view model.
 */
suspend fun readSelectedFile(
    viewModel: OpenCodexViewModel,
    path: String
): String? {
    // The result may be null; callers must handle that case.
    return viewModel.readFileContent(path)
}
