/*
 * Writes both free AI unlock timestamps in one edit, so the unlock time and its expiry change
 * together.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class FreeAiUnlockTimestampsEdit(
    private val unlockedAtMs: Long,
    private val expiryMs: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Both longs are stored as passed, and nothing here checks that expiry follows unlock.
        prefs[PreferencesManager.KEY_FREE_AI_UNLOCKED_AT_MS] = unlockedAtMs
        prefs[PreferencesManager.KEY_FREE_AI_UNLOCK_EXPIRY_MS] = expiryMs
    }
}
