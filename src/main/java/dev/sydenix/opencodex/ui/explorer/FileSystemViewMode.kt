/*
 * Offers two display modes, HIERARCHY and FLAT_ALL, so code that switches on it must handle both.
 */
package dev.sydenix.opencodex.ui.explorer

enum class FileSystemViewMode {
    HIERARCHY, FLAT_ALL
}
