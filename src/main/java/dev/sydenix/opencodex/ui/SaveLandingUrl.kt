/*
 * Stores the given URL through the view model's preferences manager, then confirms the save with a
 * short toast.
 */
package dev.sydenix.opencodex.ui

import android.content.Context
import android.widget.Toast

suspend fun saveLandingUrl(viewModel: OpenCodexViewModel, url: String, context: Context) {
    viewModel.preferencesManager.setUpdateLandingUrl(url)
    // The toast runs after the save, so it appears only if setUpdateLandingUrl returns without
    // throwing.
    Toast.makeText(context, "Landing page URL saved", Toast.LENGTH_SHORT).show()
}
