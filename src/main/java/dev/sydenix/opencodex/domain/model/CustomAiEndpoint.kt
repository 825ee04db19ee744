/*
 * Holds the settings for a user-defined HTTP AI endpoint and converts them to and from org.json
 * objects. A list of endpoints is stored as one JSON array string: listToJson calls toJson on each
 * entry, and listFromJson parses the array and hands each object to fromJson. fromJson does not
 * throw on bad fields. It trims values, replaces blanks with defaults, drops empty or repeated
 * keys and headers, and still accepts an older single "apiKey" field.
 */
package dev.sydenix.opencodex.domain.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-defined AI endpoint.
 *
 * Serialized to and from JSON via [toJson] and [fromJson]. When the stored
 * payload style is missing or invalid, GET endpoints fall back to
 * [CustomPayloadStyle.GET_QUERY] and all others to [CustomPayloadStyle.OPENAI_CHAT].
 */
data class CustomAiEndpoint(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val method: CustomHttpMethod = CustomHttpMethod.POST,
    val payloadStyle: CustomPayloadStyle = CustomPayloadStyle.OPENAI_CHAT,
    val model: String = "",
    /** API keys; may be empty. */
    val apiKeys: List<String> = emptyList(),
    /** Query-parameter name. Defaults to "prompt". */
    val queryParamName: String = "prompt",
    /** Request body template with a `{{prompt}}` placeholder. */
    val bodyTemplate: String = "{\"prompt\":\"{{prompt}}\"}",
    /** Name and value prefix of the authentication header. */
    val authHeaderName: String = "Authorization",
    val authHeaderPrefix: String = "Bearer ",
    /** Optional extra headers. Map of name -> value. */
    val extraHeaders: Map<String, String> = emptyMap()
) {
    /**
     * Enums are written by name so that valueOf in fromJson can read them back. Keys are always
     * written as an "apiKeys" array and never as the single legacy field.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("url", url)
        put("method", method.name)
        put("payloadStyle", payloadStyle.name)
        put("model", model)
        put("apiKeys", org.json.JSONArray(apiKeys))
        put("queryParamName", queryParamName)
        put("bodyTemplate", bodyTemplate)
        put("authHeaderName", authHeaderName)
        put("authHeaderPrefix", authHeaderPrefix)
        // The field is left out when empty, and fromJson then builds an empty map, so the round
        // trip still matches.
        if (extraHeaders.isNotEmpty()) {
            put("extraHeaders", JSONObject(extraHeaders))
        }
    }

    companion object {
        fun fromJson(json: JSONObject): CustomAiEndpoint {
            // valueOf is case-sensitive, so "get" or any unknown name falls back to POST.
            val methodName = json.optString("method", CustomHttpMethod.POST.name)
            val method = try {
                CustomHttpMethod.valueOf(methodName)
            } catch (_: Exception) {
                CustomHttpMethod.POST
            }

            // This default depends on the parsed method, so the method has to be resolved first.
            val defaultPayload = if (method == CustomHttpMethod.GET)
                CustomPayloadStyle.GET_QUERY else CustomPayloadStyle.OPENAI_CHAT
            val payloadStyle = try {
                CustomPayloadStyle.valueOf(json.optString("payloadStyle", defaultPayload.name))
            } catch (_: Exception) {
                defaultPayload
            }

            val keysList = mutableListOf<String>()
            val keysArray = json.optJSONArray("apiKeys")
            if (keysArray != null) {
                for (i in 0 until keysArray.length()) {
                    val k = keysArray.optString(i, "").trim()
                    // Keys are trimmed, blanks are dropped and repeats are skipped, keeping
                    // first-seen order: [" k1", "k1", ""] gives ["k1"].
                    if (k.isNotEmpty() && k !in keysList) keysList.add(k)
                }
            } else {
                // The legacy key is read only when no apiKeys array exists, so a stored empty
                // array takes precedence over a stored legacy key.
                val legacy = json.optString("apiKey", "").trim()
                if (legacy.isNotEmpty()) keysList.add(legacy)
            }

            val extra = mutableMapOf<String, String>()
            val extraJson = json.optJSONObject("extraHeaders")
            if (extraJson != null) {
                val headerNames = extraJson.keys()
                while (headerNames.hasNext()) {
                    val storedName = headerNames.next()
                    val k = storedName.trim()
                    // The value is looked up by the untrimmed stored name. If two names trim to
                    // the same key, the one iterated later overwrites the earlier.
                    val v = extraJson.optString(storedName, "").trim()
                    if (k.isNotEmpty() && v.isNotEmpty()) extra[k] = v
                }
            }

            // optString defaults apply only to missing keys, so ifBlank also covers keys that are
            // present but empty, and a blank id gets a fresh UUID on every read. The auth header
            // name and prefix have no blank check, so an empty stored value stays empty.
            return CustomAiEndpoint(
                id = json.optString("id", UUID.randomUUID().toString()).ifBlank { UUID.randomUUID().toString() },
                name = json.optString("name", "Custom AI").ifBlank { "Custom AI" },
                url = json.optString("url", "").trim(),
                method = method,
                payloadStyle = payloadStyle,
                model = json.optString("model", "").trim(),
                apiKeys = keysList,
                queryParamName = json.optString("queryParamName", "prompt").ifBlank { "prompt" },
                bodyTemplate = json.optString("bodyTemplate", "{\"prompt\":\"{{prompt}}\"}")
                    .ifBlank { "{\"prompt\":\"{{prompt}}\"}" },
                authHeaderName = json.optString("authHeaderName", "Authorization"),
                authHeaderPrefix = json.optString("authHeaderPrefix", "Bearer "),
                extraHeaders = extra
            )
        }

        fun listToJson(endpoints: List<CustomAiEndpoint>): String {
            val arr = org.json.JSONArray()
            endpoints.forEach { arr.put(it.toJson()) }
            return arr.toString()
        }

        /**
         * Blank input and any parse exception both yield an empty list, and an exception also
         * discards entries already built. Elements that are not objects are skipped.
         */
        fun listFromJson(raw: String): List<CustomAiEndpoint> {
            if (raw.isBlank()) return emptyList()
            return try {
                val arr = org.json.JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val ep = fromJson(o)
                        if (ep.url.isNotBlank() || ep.name.isNotBlank()) add(ep)
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }
}
