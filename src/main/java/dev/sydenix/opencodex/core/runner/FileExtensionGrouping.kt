/*
 * Groups files by lowercased extension, so Kotlin's eachCount, fold or aggregate can run per
 * extension.
 */
package dev.sydenix.opencodex.core.runner

import java.io.File

import kotlin.collections.Grouping

private class FileExtensionGrouping(
    private val source: Iterable<File>,
) : Grouping<File, String> {

    override fun sourceIterator(): Iterator<File> = source.iterator()

    /**
     * Lowercasing merges "JPG" and "jpg" into one key.
     */
    override fun keyOf(element: File): String = element.extension.lowercase()
}
