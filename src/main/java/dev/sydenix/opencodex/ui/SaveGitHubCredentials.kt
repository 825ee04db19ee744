/*
 * Saves the GitHub user and token, then confirms with a toast.
 */
package dev.sydenix.opencodex.ui

import android.content.Context
import android.widget.Toast

suspend fun saveGitHubCredentials(viewModel: OpenCodexViewModel, user: String, token: String, context: Context) {
    viewModel.preferencesManager.setGitHubCredentials(user, token)
    // Runs only after the suspend save returns; Toast needs a Looper thread.
    Toast.makeText(context, "GitHub credentials saved securely", Toast.LENGTH_SHORT).show()
}
