/*
 * Adapts the apply-all callback so each batch of fix blocks is applied with a result handler that
 * also shows a toast and may close.
 */
package dev.sydenix.opencodex.ui.output

import android.content.Context

internal class ApplyAllFixes(
    private val onApplyAllFixes: (List<Pair<String, String>>, Boolean, (Int, Int, String) -> Unit) -> Unit,
    private val context: Context,
    private val onClose: () -> Unit
) : (List<Pair<String, String>>, Boolean, (Int, Int, String) -> Unit) -> Unit {
    override fun invoke(
        blocks: List<Pair<String, String>>,
        rerun: Boolean,
        onResult: (Int, Int, String) -> Unit
    ) {
        // The caller's onResult is wrapped rather than passed directly, so it still runs after the
        // toast.
        onApplyAllFixes(blocks, rerun, ApplyResultHandler(context, onResult, rerun, onClose))
    }
}
