/*
 * Records the last output action, either a command string or an APK compile.
 */
package dev.sydenix.opencodex.ui

sealed class OutputLastAction {
    data class RunCommand(val command: String) : OutputLastAction()
    data object CompileApk : OutputLastAction()
}
