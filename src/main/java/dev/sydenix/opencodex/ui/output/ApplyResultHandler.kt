/*
 * Handles the outcome of applying fixes: it shows the summary as a long toast, passes the counts
 * on, then may close.
 */
package dev.sydenix.opencodex.ui.output

import android.content.Context
import android.widget.Toast

internal class ApplyResultHandler(
    private val context: Context,
    private val onResult: (Int, Int, String) -> Unit,
    private val rerun: Boolean,
    private val onClose: () -> Unit
) : (Int, Int, String) -> Unit {
    override fun invoke(applied: Int, total: Int, summary: String) {
        Toast.makeText(context, summary, Toast.LENGTH_LONG).show()
        onResult(applied, total, summary)
        // Closes only when at least one block was applied; with rerun set but zero applied, the
        // view stays open.
        if (rerun && applied > 0) {
            onClose()
        }
    }
}
