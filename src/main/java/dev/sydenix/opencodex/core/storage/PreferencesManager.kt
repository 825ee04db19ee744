/*
 * Stores the app's editor, AI, GitHub, git signing, update and ad settings in one Preferences
 * DataStore. Each setting is read through a Flow that maps every store snapshot to a value, with a
 * default when the key is absent, and written by suspend setters that run edit transactions.
 * Secrets pass through KeystoreHelper: encrypt runs before an edit and decrypt runs inside the
 * read flows. Each multi-key provider has two slots: an array slot holding the full list and a
 * single-key slot holding the first key, and readers try the array before the single slot. Changes
 * to custom endpoints go through setCustomAiEndpoints, which also copies the active endpoint into
 * the single-endpoint keys.
 */
package dev.sydenix.opencodex.core.storage

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.sydenix.opencodex.core.security.KeystoreHelper
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate gives one DataStore per process for this file name, and every flow and setter below
 * shares it, so key names must stay unique across all the groups.
 */
internal val Context.dataStore by preferencesDataStore(name = "opencodex_prefs")

/**
 * Manages all user preferences via Jetpack DataStore
 * API keys are stored encrypted with Android Keystore
 */
class PreferencesManager(
    private val context: Context,
    internal val keystoreHelper: KeystoreHelper = KeystoreHelper(context)
) {
    // The strings passed to the key builders are the stored identifiers. If one is renamed, the
    // old value is no longer found, and its flow returns the default.
    companion object {
        // Editor settings
        val KEY_DARK_THEME = booleanPreferencesKey("dark_theme")
        val KEY_EDITOR_FONT_SIZE = floatPreferencesKey("editor_font_size")
        val KEY_WORD_WRAP = booleanPreferencesKey("word_wrap")
        val KEY_AUTO_INDENT = booleanPreferencesKey("auto_indent")
        val KEY_DEFAULT_LANG = stringPreferencesKey("default_language")

        // AI settings
        val KEY_AI_PROVIDER = stringPreferencesKey("ai_provider")
        val KEY_AI_MODEL = stringPreferencesKey("ai_model")
        /**
         * This also serves as the OpenRouter single-key slot. readKeyList and setProviderApiKeys
         * pair it with KEY_OPENROUTER_KEYS.
         */
        val KEY_ENCRYPTED_AI_KEY = stringPreferencesKey("ai_api_key_encrypted")

        // Ollama
        val KEY_OLLAMA_URL = stringPreferencesKey("ollama_url")
        val KEY_OLLAMA_MODEL = stringPreferencesKey("ollama_model")

        // Legacy single encrypted key per provider
        val KEY_GEMINI_API_KEY = stringPreferencesKey("gemini_api_key_encrypted")
        /**
         * These are still written on every setProviderApiKeys call, with the encrypted first key.
         * They are read only when the matching list slot is empty or decodes to no keys.
         */
        val KEY_OPENAI_API_KEY = stringPreferencesKey("openai_api_key_encrypted")
        val KEY_ANTHROPIC_API_KEY = stringPreferencesKey("anthropic_api_key_encrypted")

        // Custom AI
        val KEY_CUSTOM_AI_URL = stringPreferencesKey("custom_ai_url")
        /**
         * Holds at most one encrypted key. setCustomAiConfig writes the first parsed key here, and
         * setCustomAiEndpoints writes the active endpoint's first key.
         */
        val KEY_CUSTOM_AI_KEY = stringPreferencesKey("custom_ai_key_encrypted")
        val KEY_CUSTOM_AI_MODEL = stringPreferencesKey("custom_ai_model")

        // GitHub credentials
        val KEY_GITHUB_TOKEN = stringPreferencesKey("github_token_encrypted")
        val KEY_GITHUB_USERNAME = stringPreferencesKey("github_username")
        val KEY_GITHUB_NAME = stringPreferencesKey("github_name")
        val KEY_GITHUB_AVATAR_URL = stringPreferencesKey("github_avatar_url")
        val KEY_GITHUB_BIO = stringPreferencesKey("github_bio")
        /**
         * Counts are stored as text. githubPublicReposFlow and githubFollowersFlow parse them back
         * and return 0 when the text is missing or not a number.
         */
        val KEY_GITHUB_PUBLIC_REPOS = stringPreferencesKey("github_public_repos")
        val KEY_GITHUB_FOLLOWERS = stringPreferencesKey("github_followers")
        val KEY_GITHUB_EMAIL = stringPreferencesKey("github_email")

        // Git commit signing preferences
        val KEY_GIT_SIGNING_ENABLED = booleanPreferencesKey("git_signing_enabled")
        val KEY_GIT_AUTHOR_NAME = stringPreferencesKey("git_author_name")
        val KEY_GIT_AUTHOR_EMAIL = stringPreferencesKey("git_author_email")
        val KEY_GIT_SIGNING_KEY_ID = stringPreferencesKey("git_signing_key_id")

        // General Update Configuration
        val KEY_AUTO_CHECK_UPDATES = booleanPreferencesKey("auto_check_updates")
        val KEY_UPDATE_REPO = stringPreferencesKey("update_repo_target")
        val KEY_UPDATE_LANDING_URL = stringPreferencesKey("update_landing_url")

        /**
         * Returned by updateLandingUrlFlow only when no URL has been stored at all.
         */
        const val DEFAULT_UPDATE_LANDING_URL = "https://updates.example"
        val KEY_LAST_UPDATE_CHECK = stringPreferencesKey("last_update_check_time")
        val KEY_DISMISSED_UPDATE_TAG = stringPreferencesKey("dismissed_update_tag")

        val KEY_LAST_KNOWN_VERSION = stringPreferencesKey("last_known_app_version")
        val KEY_LAST_KNOWN_VERSION_CODE = intPreferencesKey("last_known_app_version_code")
        val KEY_PRE_UPDATE_BACKUP_TIME = stringPreferencesKey("pre_update_backup_timestamp")

        /**
         * Each list slot holds an encrypted JSON array of keys. setProviderApiKeys writes it, and
         * readKeyList reads it before the single-key slot.
         */
        val KEY_OPENROUTER_KEYS = stringPreferencesKey("openrouter_api_keys_encrypted")
        val KEY_GEMINI_KEYS = stringPreferencesKey("gemini_api_keys_encrypted")
        val KEY_OPENAI_KEYS = stringPreferencesKey("openai_api_keys_encrypted")
        val KEY_ANTHROPIC_KEYS = stringPreferencesKey("anthropic_api_keys_encrypted")

        // Custom AI endpoints (multi-URL support) + per-provider model selections
        val KEY_CUSTOM_AI_ENDPOINTS_JSON = stringPreferencesKey("custom_ai_endpoints_encrypted")
        /**
         * Not checked on read. setCustomAiEndpoints, deleteCustomAiEndpoint and
         * setActiveCustomAiId decide what id lands here.
         */
        val KEY_ACTIVE_CUSTOM_AI_ID = stringPreferencesKey("active_custom_ai_id")
        /**
         * Holds unencrypted JSON that maps an AiProvider name to its last chosen model. setAiModel
         * and switchProviderAndModel each rewrite it inside their own edit.
         */
        val KEY_PROVIDER_MODELS_JSON = stringPreferencesKey("provider_models_json")

        // Free AI unlock timestamps in milliseconds
        val KEY_FREE_AI_UNLOCK_EXPIRY_MS = longPreferencesKey("free_ai_unlock_expiry_ms")
        /**
         * Written together with the expiry by grantFreeAi24HourAccess and
         * setFreeAiUnlockTimestamps. Both flows read 0 when the key is absent.
         */
        val KEY_FREE_AI_UNLOCKED_AT_MS = longPreferencesKey("free_ai_unlocked_at_ms")

        val KEY_ADMOB_BANNER_ID = stringPreferencesKey("admob_banner_id")
        val KEY_ADMOB_REWARDED_ID = stringPreferencesKey("admob_rewarded_id")

        /**
         * Shared input parser for the multi-key configuration UI.
         * Splits a user-pasted blob (newlines, commas, or semicolons)
         * into a trimmed, de-duplicated list.
         */
        fun parseMultiKeyInput(raw: String): List<String> =
            raw.split('\n', ',', ';')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
    }

    // ── Reads ────────────────────────────────────────────────────────────────

    val darkThemeFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_DARK_THEME] ?: true }
    val editorFontSizeFlow: Flow<Float> = context.dataStore.data.map { it[KEY_EDITOR_FONT_SIZE] ?: 14f }
    val wordWrapFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_WORD_WRAP] ?: false }
    val autoIndentFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_AUTO_INDENT] ?: true }
    val defaultLanguageFlow: Flow<String> = context.dataStore.data.map { it[KEY_DEFAULT_LANG] ?: "" }
    // An empty string means no provider is stored. The value is free text, because setAiProvider
    // stores names that are not AiProvider entries exactly as given.
    val aiProviderFlow: Flow<String> = context.dataStore.data.map { it[KEY_AI_PROVIDER] ?: "" }
    val aiModelFlow: Flow<String> = context.dataStore.data.map { it[KEY_AI_MODEL] ?: "" }
    val ollamaUrlFlow: Flow<String> = context.dataStore.data.map { it[KEY_OLLAMA_URL] ?: "" }
    val ollamaModelFlow: Flow<String> = context.dataStore.data.map { it[KEY_OLLAMA_MODEL] ?: "" }
    // Emits null rather than an empty string when nothing is stored, so callers can tell "never
    // recorded" from a recorded value.
    val lastKnownVersionFlow: Flow<String?> = context.dataStore.data.map { it[KEY_LAST_KNOWN_VERSION] }
    // 0 means no version code has been stored yet (first launch).
    val lastKnownVersionCodeFlow: Flow<Int> = context.dataStore.data.map { it[KEY_LAST_KNOWN_VERSION_CODE] ?: 0 }
    val preUpdateBackupTimeFlow: Flow<String?> = context.dataStore.data.map { it[KEY_PRE_UPDATE_BACKUP_TIME] }

    val admobBannerIdFlow: Flow<String> = context.dataStore.data.map { it[KEY_ADMOB_BANNER_ID] ?: "" }
    val admobRewardedIdFlow: Flow<String> = context.dataStore.data.map { it[KEY_ADMOB_REWARDED_ID] ?: "" }

    val githubUsernameFlow: Flow<String> = context.dataStore.data.map { it[KEY_GITHUB_USERNAME] ?: "" }
    // Decrypts on every emission of the store, including emissions caused by changes to unrelated
    // keys. An absent or empty slot skips KeystoreHelper and yields an empty string.
    val githubTokenFlow: Flow<String> = context.dataStore.data.map { prefs ->
        val enc = prefs[KEY_GITHUB_TOKEN].orEmpty()
        if (enc.isNotEmpty()) keystoreHelper.decrypt(enc) else ""
    }
    val githubNameFlow: Flow<String> = context.dataStore.data.map { it[KEY_GITHUB_NAME] ?: "" }
    val githubAvatarUrlFlow: Flow<String> = context.dataStore.data.map { it[KEY_GITHUB_AVATAR_URL] ?: "" }
    val githubBioFlow: Flow<String> = context.dataStore.data.map { it[KEY_GITHUB_BIO] ?: "" }
    val githubPublicReposFlow: Flow<Int> =
        context.dataStore.data.map { it[KEY_GITHUB_PUBLIC_REPOS]?.toIntOrNull() ?: 0 }
    val githubFollowersFlow: Flow<Int> =
        context.dataStore.data.map { it[KEY_GITHUB_FOLLOWERS]?.toIntOrNull() ?: 0 }
    val githubEmailFlow: Flow<String> = context.dataStore.data.map { it[KEY_GITHUB_EMAIL] ?: "" }

    // Signing is on until it is turned off.
    val gitSigningEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_GIT_SIGNING_ENABLED] ?: true }
    val gitAuthorNameFlow: Flow<String> = context.dataStore.data.map { it[KEY_GIT_AUTHOR_NAME] ?: "" }
    val gitAuthorEmailFlow: Flow<String> = context.dataStore.data.map { it[KEY_GIT_AUTHOR_EMAIL] ?: "" }
    val gitSigningKeyIdFlow: Flow<String> = context.dataStore.data.map { it[KEY_GIT_SIGNING_KEY_ID] ?: "" }

    // The launch-time check runs until it is turned off.
    val autoCheckUpdatesFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_AUTO_CHECK_UPDATES] ?: true }
    val updateRepoFlow: Flow<String> = context.dataStore.data.map { it[KEY_UPDATE_REPO] ?: "" }
    // Only an absent key falls back to the default. A stored empty string is emitted as is.
    val updateLandingUrlFlow: Flow<String> =
        context.dataStore.data.map { it[KEY_UPDATE_LANDING_URL] ?: DEFAULT_UPDATE_LANDING_URL }
    val lastUpdateCheckFlow: Flow<String?> = context.dataStore.data.map { it[KEY_LAST_UPDATE_CHECK] }
    val dismissedUpdateTagFlow: Flow<String?> = context.dataStore.data.map { it[KEY_DISMISSED_UPDATE_TAG] }

    // Each list flow tries the provider's array slot and then its single-key slot. For example,
    // OpenRouter reads KEY_OPENROUTER_KEYS and then KEY_ENCRYPTED_AI_KEY.
    val openRouterApiKeysFlow: Flow<List<String>> =
        context.dataStore.data.map { readKeyList(it, KEY_OPENROUTER_KEYS, KEY_ENCRYPTED_AI_KEY) }
    val geminiApiKeysFlow: Flow<List<String>> =
        context.dataStore.data.map { readKeyList(it, KEY_GEMINI_KEYS, KEY_GEMINI_API_KEY) }
    val openAiApiKeysFlow: Flow<List<String>> =
        context.dataStore.data.map { readKeyList(it, KEY_OPENAI_KEYS, KEY_OPENAI_API_KEY) }
    val anthropicApiKeysFlow: Flow<List<String>> =
        context.dataStore.data.map { readKeyList(it, KEY_ANTHROPIC_KEYS, KEY_ANTHROPIC_API_KEY) }

    // The primary key is the first in the list, which matches the value mirrored into the legacy
    // slot.
    // "" when there is none.
    val openRouterApiKeyFlow: Flow<String> = openRouterApiKeysFlow.map { it.firstOrNull().orEmpty() }
    val geminiApiKeyFlow: Flow<String> = geminiApiKeysFlow.map { it.firstOrNull().orEmpty() }
    val openAiApiKeyFlow: Flow<String> = openAiApiKeysFlow.map { it.firstOrNull().orEmpty() }
    val anthropicApiKeyFlow: Flow<String> = anthropicApiKeysFlow.map { it.firstOrNull().orEmpty() }

    // The decrypted text is parsed by CustomAiEndpoint.listFromJson. An absent or empty slot gives
    // an empty list without calling KeystoreHelper.
    val customAiEndpointsFlow: Flow<List<CustomAiEndpoint>> = context.dataStore.data.map { prefs ->
        val enc = prefs[KEY_CUSTOM_AI_ENDPOINTS_JSON].orEmpty()
        if (enc.isNotEmpty()) CustomAiEndpoint.listFromJson(keystoreHelper.decrypt(enc)) else emptyList()
    }
    val activeCustomAiIdFlow: Flow<String> = context.dataStore.data.map { it[KEY_ACTIVE_CUSTOM_AI_ID] ?: "" }
    // Both unlock flows read 0 until a timestamp has been written.
    val freeAiUnlockExpiryMsFlow: Flow<Long> = context.dataStore.data.map { it[KEY_FREE_AI_UNLOCK_EXPIRY_MS] ?: 0L }
    val freeAiUnlockedAtMsFlow: Flow<Long> = context.dataStore.data.map { it[KEY_FREE_AI_UNLOCKED_AT_MS] ?: 0L }
    val customAiUrlFlow: Flow<String> = context.dataStore.data.map { it[KEY_CUSTOM_AI_URL] ?: "" }
    val customAiModelFlow: Flow<String> = context.dataStore.data.map { it[KEY_CUSTOM_AI_MODEL] ?: "" }
    // Emits the single decrypted key that was mirrored from the active endpoint or written
    // directly by setCustomAiConfig.
    val customAiKeyFlow: Flow<String> = context.dataStore.data.map { prefs ->
        val enc = prefs[KEY_CUSTOM_AI_KEY].orEmpty()
        if (enc.isNotEmpty()) keystoreHelper.decrypt(enc) else ""
    }

    // ── Safe multi-key readers ────────────────────────────────────────────────
    // These NEVER destructively rewrite the store. Existing legacy/encrypted
    // data is preserved as-is; corrupted/undecryptable entries just yield no
    // keys instead of being deleted.
    internal fun readKeyList(
        prefs: Preferences,
        multiKey: Preferences.Key<String>,
        legacySingleKey: Preferences.Key<String>,
    ): List<String> {
        // 1. Preferred: the encrypted JSON array written by the multi-key UI.
        val multiEnc = prefs[multiKey].orEmpty()
        // Two cases drop through to the single-key slot: an empty array slot, and an array slot
        // that decodes to nothing. For example, a slot that decrypts to "[]" falls back.
        if (multiEnc.isNotEmpty()) {
            val decoded = decodeKeyJsonArray(keystoreHelper.decrypt(multiEnc))
            if (decoded.isNotEmpty()) return decoded
        }
        // 2. Fallback: the legacy single encrypted key — surfaced as a list
        //    WITHOUT rewriting/clearing the store, so existing users keep their
        //    keys exactly as they are.
        val legacyEnc = prefs[legacySingleKey].orEmpty()
        // The plaintext of the single slot is split like pasted input, so a slot that decrypts to
        // "a,b" yields two keys.
        if (legacyEnc.isNotEmpty()) {
            val legacyPlain = keystoreHelper.decrypt(legacyEnc)
            val parsed = parseMultiKeyInput(legacyPlain)
            if (parsed.isNotEmpty()) return parsed
        }
        return emptyList()
    }

    /** Parses a JSON array string into a keys list; tolerant of garbage. */
    private fun decodeKeyJsonArray(raw: String): List<String> {
        // Blank text returns early, before JSONArray is given a chance to throw on it.
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                // optString returns non-string entries as their text. Blanks and repeats are
                // skipped and first-seen order is kept, so ["a"," a ","b",""] gives [a, b].
                val k = arr.optString(i, "").trim()
                if (k.isNotEmpty() && !out.contains(k)) out += k
            }
            out
        } catch (_: Exception) {
            // Text that is not a JSON array is split as pasted input, so "k1\nk2" yields [k1, k2].
            parseMultiKeyInput(raw) // tolerate a user-pasted comma/newline blob
        }
    }

    // ── Writes ───────────────────────────────────────────────────────────────

    suspend fun setDarkTheme(enabled: Boolean) { context.dataStore.edit { it[KEY_DARK_THEME] = enabled } }
    suspend fun setEditorFontSize(size: Float) { context.dataStore.edit { it[KEY_EDITOR_FONT_SIZE] = size } }
    suspend fun setWordWrap(enabled: Boolean) { context.dataStore.edit { it[KEY_WORD_WRAP] = enabled } }
    suspend fun setAutoIndent(enabled: Boolean) { context.dataStore.edit { it[KEY_AUTO_INDENT] = enabled } }
    suspend fun setDefaultLanguage(lang: String) { context.dataStore.edit { it[KEY_DEFAULT_LANG] = lang } }
    // Known enum names go through switchProviderAndModel, so the provider's remembered model is
    // restored in the same step. Any other string is stored verbatim, and KEY_AI_MODEL is left
    // unchanged.
    suspend fun setAiProvider(provider: String) {
        // valueOf matches exactly, including case. A name that differs from every entry takes the
        // verbatim branch.
        val enumVal = try { AiProvider.valueOf(provider) } catch (_: Exception) { null }
        if (enumVal != null) switchProviderAndModel(enumVal, null) else context.dataStore.edit { it[KEY_AI_PROVIDER] = provider }
    }
    suspend fun setAiModel(model: String) {
        val cleanModel = model.trim()
        // The model and the per-provider memory change in one edit, so readers never see one
        // without the other. If no provider is stored, only KEY_AI_MODEL is written.
        context.dataStore.edit { prefs ->
            prefs[KEY_AI_MODEL] = cleanModel
            // Remember this model for the currently active provider
            val provider = prefs[KEY_AI_PROVIDER]
            if (!provider.isNullOrBlank()) {
                // A corrupt map parses as empty, so this write replaces it with a map that holds
                // only this provider.
                val models = parseProviderModelsMap(prefs[KEY_PROVIDER_MODELS_JSON]).toMutableMap()
                models[provider] = cleanModel
                // The result looks like {"GEMINI":"m1"}.
                prefs[KEY_PROVIDER_MODELS_JSON] = JSONObject(models).toString()
            }
        }
    }

    /**
     * Atomic provider + model switch (per-provider memory). Updates BOTH
     * KEY_AI_PROVIDER and KEY_AI_MODEL inside a SINGLE edit{} — so there is no
     * window where the new provider is active but the stale model leaks across.
     *
     * @param explicitModel the exact model the user just picked. Persisted as
     *   this provider's selection.
     */
    suspend fun switchProviderAndModel(
        provider: AiProvider,
        explicitModel: String? = null,
        knownLiveIds: kotlin.collections.Set<String> = emptySet(),
    ) {
        // The model is chosen in this order. First, a trimmed non-blank explicitModel. Second, the
        // remembered model, used only if knownLiveIds is empty or contains it. Otherwise, an empty
        // string. For example, remembered "m1" with knownLiveIds {"m2"} yields "", which clears
        // KEY_AI_MODEL.
        context.dataStore.edit { prefs ->
            val models = parseProviderModelsMap(prefs[KEY_PROVIDER_MODELS_JSON]).toMutableMap()
            val chosen = explicitModel?.trim()?.takeIf { it.isNotEmpty() }
                ?: models[provider.name]?.takeIf { knownLiveIds.isEmpty() || it in knownLiveIds }
                ?: ""
            prefs[KEY_AI_PROVIDER] = provider.name
            prefs[KEY_AI_MODEL] = chosen
            // An empty choice leaves the map untouched. The remembered model therefore survives
            // and can be restored on a later switch.
            if (chosen.isNotEmpty()) {
                models[provider.name] = chosen
                prefs[KEY_PROVIDER_MODELS_JSON] = JSONObject(models).toString()
            }
        }
    }

    /**
     * The last model the user selected for EACH provider (independent memory),
     * as a `{provider: modelId}` map. Used to instantly restore a provider's own
     * model when switching back, without rescanning.
     */
    internal fun parseProviderModelsMap(raw: String?): kotlin.collections.Map<String, String> {
        // A linked map keeps the keys in the order the JSON object returns them.
        val out = linkedMapOf<String, String>()
        if (raw.isNullOrBlank()) return out
        try {
            // Invalid JSON throws here, before any entry is added, so the catch returns an empty
            // map. Entries whose value is blank are dropped.
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.optString(k, "").trim()
                if (v.isNotEmpty()) out[k] = v
            }
        } catch (_: Exception) { /* tolerate corrupted map → no memory */ }
        return out
    }

    suspend fun setProviderApiKeys(provider: AiProvider, keys: List<String>) {
        // Each entry is split again as pasted input, so ["a,b","b"] becomes [a, b].
        val cleanList = keys
            .flatMap { parseMultiKeyInput(it) }
            .distinct()
        // Encryption runs before the edit, so the transaction only stores finished values. An
        // empty list writes empty strings to both slots rather than removing them, and readKeyList
        // treats empty strings as absent.
        val encryptedJsonArray =
            if (cleanList.isNotEmpty()) keystoreHelper.encrypt(JSONArray(cleanList).toString())
            else ""
        val primaryEncrypted =
            if (cleanList.isNotEmpty()) keystoreHelper.encrypt(cleanList.first()) else ""

        // Providers without a slot pair return from the edit lambda before changing anything, so
        // the call does nothing for them.
        context.dataStore.edit { prefs ->
            val (multiKey, legacyKey) = when (provider) {
                AiProvider.OPENROUTER -> KEY_OPENROUTER_KEYS to KEY_ENCRYPTED_AI_KEY
                AiProvider.GEMINI -> KEY_GEMINI_KEYS to KEY_GEMINI_API_KEY
                AiProvider.OPENAI -> KEY_OPENAI_KEYS to KEY_OPENAI_API_KEY
                AiProvider.ANTHROPIC -> KEY_ANTHROPIC_KEYS to KEY_ANTHROPIC_API_KEY
                else -> return@edit
            }
            prefs[multiKey] = encryptedJsonArray
            // The single slot gets the first key, which is what the primary-key flows and
            // readKeyList's fallback read.
            prefs[legacyKey] = primaryEncrypted
        }
    }

    // Blank input returns before anything is read or written. New keys are appended after the
    // existing ones, so the current first key stays primary unless the list was empty.
    suspend fun addProviderApiKeys(provider: AiProvider, rawInput: String) {
        val toAdd = parseMultiKeyInput(rawInput)
        if (toAdd.isEmpty()) return
        // For other providers the existing list is empty, and setProviderApiKeys then does
        // nothing.
        val existing = when (provider) {
            AiProvider.OPENROUTER -> openRouterApiKeysFlow.first()
            AiProvider.GEMINI -> geminiApiKeysFlow.first()
            AiProvider.OPENAI -> openAiApiKeysFlow.first()
            AiProvider.ANTHROPIC -> anthropicApiKeysFlow.first()
            else -> emptyList()
        }
        setProviderApiKeys(provider, (existing + toAdd).distinct())
    }

    // The key is matched exactly, without trimming. Removing the first key makes the next one
    // primary, and removing the only key writes empty strings. A list that was read from the
    // single slot is written back into the array slot here.
    suspend fun removeProviderApiKey(provider: AiProvider, key: String) {
        val existing = when (provider) {
            AiProvider.OPENROUTER -> openRouterApiKeysFlow.first()
            AiProvider.GEMINI -> geminiApiKeysFlow.first()
            AiProvider.OPENAI -> openAiApiKeysFlow.first()
            AiProvider.ANTHROPIC -> anthropicApiKeysFlow.first()
            else -> emptyList()
        }
        setProviderApiKeys(provider, existing.filter { it != key })
    }

    // These four setters replace the whole list with whatever the input splits into. Blank input
    // clears both slots.
    suspend fun setOpenRouterApiKey(apiKey: String) {
        setProviderApiKeys(AiProvider.OPENROUTER, parseMultiKeyInput(apiKey))
    }
    suspend fun setGeminiApiKey(apiKey: String) {
        setProviderApiKeys(AiProvider.GEMINI, parseMultiKeyInput(apiKey))
    }
    suspend fun setOpenAiApiKey(apiKey: String) {
        setProviderApiKeys(AiProvider.OPENAI, parseMultiKeyInput(apiKey))
    }
    suspend fun setAnthropicApiKey(apiKey: String) {
        setProviderApiKeys(AiProvider.ANTHROPIC, parseMultiKeyInput(apiKey))
    }

    // Writes the single-endpoint keys in one edit first. Then, if the URL is non-blank, it merges
    // the same data into the endpoint list, and that second write mirrors the single keys again
    // from the merged endpoint.
    suspend fun setCustomAiConfig(url: String, key: String, model: String) {
        val cleanUrl = url.trim()
        val cleanKeysList = parseMultiKeyInput(key)
        // Only the first parsed key goes into the single slot, while the endpoint keeps the whole
        // list.
        val encKey =
            if (cleanKeysList.isNotEmpty()) keystoreHelper.encrypt(cleanKeysList.first()) else ""
        context.dataStore.edit { prefs ->
            prefs[KEY_CUSTOM_AI_URL] = cleanUrl
            prefs[KEY_CUSTOM_AI_KEY] = encKey
            // The model is stored untrimmed here, but the endpoint gets it trimmed. With a
            // non-blank URL, the mirror step then overwrites this value with the trimmed form.
            prefs[KEY_CUSTOM_AI_MODEL] = model
        }

        if (cleanUrl.isNotBlank()) {
            val currentList = customAiEndpointsFlow.first().toMutableList()
            // Takes the first entry that either has the fixed id or has the same URL ignoring
            // case. Editing the URL of that entry therefore updates it in place instead of
            // appending a new one.
            val idx = currentList.indexOfFirst {
                it.id == "legacy_custom" || it.url.equals(
                    cleanUrl,
                    ignoreCase = true
                )
            }
            // A matched entry keeps its id and display name. A new entry gets the fixed id and the
            // default name.
            val endpoint = CustomAiEndpoint(
                id = if (idx >= 0) currentList[idx].id else "legacy_custom",
                name = if (idx >= 0) currentList[idx].name else "Custom Endpoint",
                url = cleanUrl,
                model = model.trim(),
                apiKeys = cleanKeysList,
            )
            if (idx >= 0) currentList[idx] = endpoint else currentList.add(endpoint)
            setCustomAiEndpoints(currentList, endpoint.id)
        }
    }

    suspend fun setCustomAiEndpoints(
        endpoints: List<CustomAiEndpoint>,
        activeId: String? = null,
    ) {
        val plainJson = CustomAiEndpoint.listToJson(endpoints)
        // An empty list stores empty text, which customAiEndpointsFlow reads as an empty list.
        val encryptedJson = if (endpoints.isEmpty()) "" else keystoreHelper.encrypt(plainJson)
        // With no activeId, the stored id is kept if it is still listed; otherwise the first
        // endpoint's id is used, or an empty string. An activeId that is passed in is stored as
        // given.
        val finalActiveId = activeId
            ?: activeCustomAiIdFlow.first().let { if (it in endpoints.map { e -> e.id }) it else endpoints.firstOrNull()?.id ?: "" }
        // If finalActiveId matches no endpoint, the first endpoint is mirrored instead.
        val activeEndpoint = endpoints.firstOrNull { it.id == finalActiveId }
            ?: endpoints.firstOrNull()
        context.dataStore.edit { prefs ->
            prefs[KEY_CUSTOM_AI_ENDPOINTS_JSON] = encryptedJson
            prefs[KEY_ACTIVE_CUSTOM_AI_ID] = finalActiveId
            // Mirror the active endpoint into the single-endpoint keys
            if (activeEndpoint != null) {
                prefs[KEY_CUSTOM_AI_URL] = activeEndpoint.url
                prefs[KEY_CUSTOM_AI_MODEL] = activeEndpoint.model
                // The first key is encrypted again on every call, inside the edit.
                prefs[KEY_CUSTOM_AI_KEY] =
                    activeEndpoint.apiKeys.firstOrNull()?.let { keystoreHelper.encrypt(it) } ?: ""
            }
        }
    }

    // Replaces the entry with the same id, or appends one. When setActive is false, the current
    // active id is passed on explicitly, so setCustomAiEndpoints stores it unchanged.
    suspend fun upsertCustomAiEndpoint(
        endpoint: CustomAiEndpoint,
        setActive: Boolean = true,
    ) {
        val list = customAiEndpointsFlow.first().toMutableList()
        val idx = list.indexOfFirst { it.id == endpoint.id }
        if (idx >= 0) list[idx] = endpoint else list.add(endpoint)
        val activeId = if (setActive) endpoint.id else activeCustomAiIdFlow.first()
        setCustomAiEndpoints(list, activeId)
    }

    // An unknown id leaves the list as it was, but the list is still rewritten. If the active
    // endpoint is deleted, the first remaining endpoint becomes active, or the id becomes empty
    // when none remain.
    suspend fun deleteCustomAiEndpoint(id: String) {
        val next = customAiEndpointsFlow.first().filterNot { it.id == id }
        val currentActive = activeCustomAiIdFlow.first()
        val fallbackActive = if (currentActive == id) next.firstOrNull()?.id ?: "" else currentActive
        setCustomAiEndpoints(next, fallbackActive)
    }

    suspend fun setActiveCustomAiId(id: String) {
        // Validate the id actually exists in the saved list
        val list = customAiEndpointsFlow.first()
        // An unknown id returns without writing, so this method only moves the active id to a
        // listed endpoint.
        if (list.none { it.id == id }) {
            return
        }
        setCustomAiEndpoints(endpoints = list, activeId = id)
    }

    /**
     * Grants a 24-hour Free Cloud AI unlock starting at [nowMs] and
     * returns the new expiry timestamp.
     */
    suspend fun grantFreeAi24HourAccess(nowMs: Long = System.currentTimeMillis()): Long {
        val existingExpiry = freeAiUnlockExpiryMsFlow.first()
        maxOf(nowMs, existingExpiry)
        // The length is 24 × 60 × 60 × 1000 = 86,400,000 ms, counted from nowMs. For example,
        // nowMs 1,000 gives 86,401,000. The stored expiry is replaced by this value rather than
        // added to.
        val newExpiry = nowMs + 24L * 60L * 60L * 1000L
        // Both timestamps change in one edit, so the two flows never disagree about which grant
        // they belong to.
        context.dataStore.edit { prefs ->
            prefs[KEY_FREE_AI_UNLOCKED_AT_MS] = nowMs
            prefs[KEY_FREE_AI_UNLOCK_EXPIRY_MS] = newExpiry
        }
        return newExpiry
    }

    /** Writes both timestamp fields atomically in a single edit {} call. */
    suspend fun setFreeAiUnlockTimestamps(unlockedAtMs: Long, expiryMs: Long) {
        // Both values are stored as given, with no check on how they relate.
        context.dataStore.edit { prefs ->
            prefs[KEY_FREE_AI_UNLOCKED_AT_MS] = unlockedAtMs
            prefs[KEY_FREE_AI_UNLOCK_EXPIRY_MS] = expiryMs
        }
    }

    suspend fun setOllamaUrl(url: String) { context.dataStore.edit { it[KEY_OLLAMA_URL] = url } }
    suspend fun setOllamaModel(model: String) { context.dataStore.edit { it[KEY_OLLAMA_MODEL] = model } }

    // The token is trimmed before encrypting. The username and profile fields are left untouched.
    suspend fun setGithubToken(token: String) {
        val encoded = keystoreHelper.encrypt(token.trim())
        context.dataStore.edit { prefs ->
            prefs[KEY_GITHUB_TOKEN] = encoded
        }
    }

    suspend fun setGitHubCredentials(username: String, token: String) {
        // The token is trimmed but the username is stored as given. Both are written in one edit.
        val encoded = keystoreHelper.encrypt(token.trim())
        context.dataStore.edit { prefs ->
            prefs[KEY_GITHUB_USERNAME] = username
            prefs[KEY_GITHUB_TOKEN] = encoded
        }
    }

    suspend fun setGitHubProfile(
        username: String,
        name: String,
        avatarUrl: String,
        bio: String,
        publicRepos: Int,
        followers: Int,
        email: String,
    ) {
        // Overwrites every profile field in one edit, including the username, but not the token.
        context.dataStore.edit { prefs ->
            prefs[KEY_GITHUB_USERNAME] = username
            prefs[KEY_GITHUB_NAME] = name
            prefs[KEY_GITHUB_AVATAR_URL] = avatarUrl
            prefs[KEY_GITHUB_BIO] = bio
            prefs[KEY_GITHUB_PUBLIC_REPOS] = publicRepos.toString()
            prefs[KEY_GITHUB_FOLLOWERS] = followers.toString()
            prefs[KEY_GITHUB_EMAIL] = email
        }
    }

    suspend fun clearGitHubAccount() {
        // Removing the keys makes each flow fall back to its default. The git signing settings are
        // separate and stay as they are.
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_GITHUB_TOKEN)
            prefs.remove(KEY_GITHUB_USERNAME)
            prefs.remove(KEY_GITHUB_NAME)
            prefs.remove(KEY_GITHUB_AVATAR_URL)
            prefs.remove(KEY_GITHUB_BIO)
            prefs.remove(KEY_GITHUB_PUBLIC_REPOS)
            prefs.remove(KEY_GITHUB_FOLLOWERS)
            prefs.remove(KEY_GITHUB_EMAIL)
        }
    }

    suspend fun setGitSigningConfig(
        enabled: Boolean,
        authorName: String,
        authorEmail: String,
        signingKeyId: String,
    ) {
        // All four signing fields change together in one edit.
        context.dataStore.edit { prefs ->
            prefs[KEY_GIT_SIGNING_ENABLED] = enabled
            prefs[KEY_GIT_AUTHOR_NAME] = authorName
            prefs[KEY_GIT_AUTHOR_EMAIL] = authorEmail
            prefs[KEY_GIT_SIGNING_KEY_ID] = signingKeyId
        }
    }

    suspend fun setAutoCheckUpdates(enabled: Boolean) { context.dataStore.edit { it[KEY_AUTO_CHECK_UPDATES] = enabled } }
    suspend fun setUpdateRepo(repo: String) { context.dataStore.edit { it[KEY_UPDATE_REPO] = repo } }

    /** Stores the update landing-page URL (trailing slashes trimmed). */
    suspend fun setUpdateLandingUrl(url: String) {
        // For example, " host/path// " becomes "host/path". Input made only of spaces and slashes
        // stores empty text, which updateLandingUrlFlow emits as is.
        val clean = url.trim().trimEnd('/')
        context.dataStore.edit { it[KEY_UPDATE_LANDING_URL] = clean }
    }

    suspend fun setLastUpdateCheck(timestamp: String) { context.dataStore.edit { it[KEY_LAST_UPDATE_CHECK] = timestamp } }
    suspend fun setDismissedUpdateTag(tag: String?) { context.dataStore.edit(DismissedUpdateTagEdit(tag)) }

    suspend fun setLastKnownVersion(version: String) { context.dataStore.edit { it[KEY_LAST_KNOWN_VERSION] = version } }
    // Each of these setters is its own transaction, so the version name and the version code are
    // written separately.
    suspend fun setLastKnownVersionCode(versionCode: Int) { context.dataStore.edit { it[KEY_LAST_KNOWN_VERSION_CODE] = versionCode } }
    suspend fun setPreUpdateBackupTime(timestamp: String) { context.dataStore.edit { it[KEY_PRE_UPDATE_BACKUP_TIME] = timestamp } }

    suspend fun setAdmobBannerId(id: String) { context.dataStore.edit { it[KEY_ADMOB_BANNER_ID] = id } }
    suspend fun setAdmobRewardedId(id: String) { context.dataStore.edit { it[KEY_ADMOB_REWARDED_ID] = id } }
}
