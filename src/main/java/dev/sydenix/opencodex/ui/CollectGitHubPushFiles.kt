package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.data.local.ProjectGitHubFilesResult

/**
 * Collect the files of the edited project for a manual GitHub push.
 */
suspend fun collectGitHubPushFiles(
    viewModel: OpenCodexViewModel,
    screen: Screen,
    tabsMap: Map<String, Pair<String, Boolean>>,
    gitChanged: Set<String>
): ProjectGitHubFilesResult {
    // Precondition: screen must be Screen.Editor, otherwise this cast throws ClassCastException.
    val project = (screen as Screen.Editor).project
    return viewModel.collectFilesForManualGitHubPush(project, tabsMap, gitChanged)
}
