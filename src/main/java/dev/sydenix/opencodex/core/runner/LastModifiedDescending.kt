/*
 * Orders files newest first by modification time.
 */
package dev.sydenix.opencodex.core.runner

import java.io.File

private class LastModifiedDescending : Comparator<File> {

    /**
     * The arguments are swapped to reverse the ascending order, and missing files report 0, so
     * they sort last.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
