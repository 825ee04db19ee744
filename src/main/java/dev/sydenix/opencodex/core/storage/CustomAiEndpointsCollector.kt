/*
 * Turns each preferences snapshot into a list of custom AI endpoints. It first decrypts and parses
 * the stored endpoint list. If that list is empty, it builds one endpoint from the separate URL,
 * key and model settings. It emits an empty list when no URL is stored either.
 */
package dev.sydenix.opencodex.core.storage

import androidx.datastore.preferences.core.Preferences
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import kotlinx.coroutines.flow.FlowCollector

/**
 * The manager supplies the keystoreHelper that decrypts both the endpoint list and the single
 * legacy key.
 */
class CustomAiEndpointsCollector(private val collector: FlowCollector<List<CustomAiEndpoint>>, private val manager: PreferencesManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The endpoint list is stored encrypted, and an absent key reads as empty so decryption is
        // skipped.
        val encrypted = value[PreferencesManager.KEY_CUSTOM_AI_ENDPOINTS_JSON].orEmpty()
        val endpoints = if (encrypted.isNotEmpty()) {
            CustomAiEndpoint.listFromJson(manager.keystoreHelper.decrypt(encrypted))
        } else {
            emptyList()
        }

        // Without a stored endpoint list, fall back to the single legacy endpoint settings.
        val resolved = if (endpoints.isNotEmpty()) endpoints else {
            val baseUrl = value[PreferencesManager.KEY_CUSTOM_AI_URL]?.trim().orEmpty()
            val encryptedKey = value[PreferencesManager.KEY_CUSTOM_AI_KEY].orEmpty()
            // The key is decrypted only when present; a blank result leaves the endpoint with no
            // API keys.
            val apiKey = if (encryptedKey.isNotEmpty()) {
                manager.keystoreHelper.decrypt(encryptedKey)
            } else {
                ""
            }
            val model = value[PreferencesManager.KEY_CUSTOM_AI_MODEL]?.trim().orEmpty()
            // A URL that is only whitespace trims to empty, so no endpoint is produced even if a
            // key or model is stored.
            if (baseUrl.isNotBlank()) {
                listOf(
                    CustomAiEndpoint(
                        id = "legacy_custom",
                        name = "Custom Endpoint",
                        url = baseUrl,
                        model = model,
                        apiKeys = if (apiKey.isNotBlank()) listOf(apiKey) else emptyList()
                    )
                )
            } else {
                emptyList()
            }
        }
        collector.emit(resolved)
    }
}
