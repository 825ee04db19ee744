/*
 * Stores one provider's keys as a pair of entries: the encoded multi-key string and the primary
 * key string, each under keys picked by the provider. Every matched branch writes both values in
 * the same edit, so the pair for that provider is updated together.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_ANTHROPIC_API_KEY
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_ANTHROPIC_KEYS
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_ENCRYPTED_AI_KEY
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_GEMINI_API_KEY
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_GEMINI_KEYS
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_OPENAI_API_KEY
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_OPENAI_KEYS
import dev.sydenix.opencodex.core.storage.PreferencesManager.Companion.KEY_OPENROUTER_KEYS
import dev.sydenix.opencodex.domain.model.AiProvider

internal fun MutablePreferences.setProviderApiKeys(
    provider: AiProvider,
    encodedMulti: String,
    primaryEnc: String,
) {
    // OPENROUTER keeps its primary value under KEY_ENCRYPTED_AI_KEY, while the other three use
    // provider-named keys. Any provider outside these four reaches the empty else branch, and the
    // edit is left unchanged.
    when (provider) {
        AiProvider.OPENROUTER -> {
            this[KEY_OPENROUTER_KEYS] = encodedMulti
            this[KEY_ENCRYPTED_AI_KEY] = primaryEnc
        }
        AiProvider.GEMINI -> {
            this[KEY_GEMINI_KEYS] = encodedMulti
            this[KEY_GEMINI_API_KEY] = primaryEnc
        }
        AiProvider.OPENAI -> {
            this[KEY_OPENAI_KEYS] = encodedMulti
            this[KEY_OPENAI_API_KEY] = primaryEnc
        }
        AiProvider.ANTHROPIC -> {
            this[KEY_ANTHROPIC_KEYS] = encodedMulti
            this[KEY_ANTHROPIC_API_KEY] = primaryEnc
        }
        else -> {}
    }
}
