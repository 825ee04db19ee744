/*
 * Lists the explorer tabs FILES, ROOM_FS and GIT_HISTORY as a closed set of choices.
 */
package dev.sydenix.opencodex.ui.explorer

enum class ExplorerTab {
    FILES, ROOM_FS, GIT_HISTORY
}
