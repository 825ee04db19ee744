package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the trimmed AdMob rewarded unit id. */
private fun MutablePreferences.setAdmobRewardedId(id: String) {
    // Trimmed the same way as the banner id; inner characters are kept.
    this[PreferencesManager.KEY_ADMOB_REWARDED_ID] = id.trim()
}
