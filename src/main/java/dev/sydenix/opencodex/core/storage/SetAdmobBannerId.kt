package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the trimmed AdMob banner unit id. */
private fun MutablePreferences.setAdmobBannerId(id: String) {
    // Only surrounding whitespace is removed; inner characters are stored unchanged.
    this[PreferencesManager.KEY_ADMOB_BANNER_ID] = id.trim()
}
