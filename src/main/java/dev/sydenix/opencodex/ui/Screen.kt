/*
 * Screens of the app: Editor carries its project, and Output carries an optional project id to
 * preselect.
 */
package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.domain.model.Project

sealed class Screen {
    data object Home : Screen()
    data class Editor(val project: Project) : Screen()
    data object Settings : Screen()
    data class Output(val preselectedProjectId: String? = null) : Screen()
}
