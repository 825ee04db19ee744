package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Stamps the free-AI unlock time and stores its expiry. */
private fun MutablePreferences.grantFreeAi24HourAccess(nowMs: Long, newExpiry: Long) {
    // The expiry is stored exactly as passed, never derived from nowMs.
    this[PreferencesManager.KEY_FREE_AI_UNLOCKED_AT_MS] = nowMs
    this[PreferencesManager.KEY_FREE_AI_UNLOCK_EXPIRY_MS] = newExpiry
}
