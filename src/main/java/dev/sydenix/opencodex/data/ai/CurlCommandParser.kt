/*
 * Turns a pasted cURL command into a CustomAiEndpoint setup, returned inside a Result. parse
 * splits the text with tokenizeShellCommand and walks the tokens for the method, URL, headers, -u
 * credentials and data. It then works out the HTTP method and pulls a credential from a header,
 * from -u, or from query or form parameters. It also replaces the model in the URL path with
 * {{model}} and sorts the body into a payload style whose template holds {{prompt}}, {{message}},
 * {{system}} or {{model}} placeholders. All working state lives in locals of one parse call, and
 * every problem found in the input is returned as Result.failure.
 */
package dev.sydenix.opencodex.data.ai

import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import dev.sydenix.opencodex.domain.model.CustomHttpMethod
import dev.sydenix.opencodex.domain.model.CustomPayloadStyle
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.Base64
import java.util.UUID

/**
 * Holds no mutable state; every set below is checked against names that have already been
 * lowercased.
 */
object CurlCommandParser {

    /**
     * Query or form parameter names that mean the value is an API key; only the first match is
     * used, and only when no header credential exists.
     */
    private val KEY_QUERY_PARAM_NAMES = setOf("key", "api_key", "apikey", "token", "access_token", "auth")
    /**
     * Parameter names that mark where a GET prompt goes; the last matching name seen becomes
     * queryParamName, and that parameter is removed from the URL.
     */
    private val PROMPT_QUERY_PARAM_NAMES = setOf("prompt", "q", "query", "message", "msg", "text", "input", "ask", "content")
    /**
     * Checked together with contains("api-key") and contains("auth") below; of these names, only
     * x-access-token is not already matched by those substring checks.
     */
    private val AUTH_HEADER_CANDIDATES = setOf("authorization", "x-api-key", "api-key", "x-goog-api-key", "x-auth-token", "x-access-token")
    /**
     * A JSON body with a messages array gets OPENAI_CHAT only if every top-level key is in this
     * set; any other key forces a custom template.
     */
    private val STANDARD_OPENAI_FIELDS = setOf(
        "model", "messages", "stream", "temperature", "top_p", "max_tokens",
        "max_completion_tokens", "frequency_penalty", "presence_penalty",
        "stop", "n", "seed", "response_format", "tools", "tool_choice"
    )

    /**
     * existingId keeps an endpoint's id when it is imported again; otherwise a random UUID is
     * used. The order of steps matters: headers are scanned for auth before the query, so a header
     * credential stops ?key= from being used. The query is also cleaned before the model is
     * templated out of the path.
     */
    fun parse(rawCommand: String, existingId: String? = null): Result<CurlParseResult> {
        val cleanedInput = rawCommand.trim()
        if (cleanedInput.isBlank()) {
            return Result.failure(IllegalArgumentException("Paste a cURL command first."))
        }

        // Line continuations are joined and quotes are resolved here, so the loop below sees shell
        // words, not raw text.
        val tokens = tokenizeShellCommand(cleanedInput)
        if (tokens.isEmpty()) {
            return Result.failure(IllegalArgumentException("Could not parse any tokens from cURL input."))
        }

        var explicitMethod: String? = null
        var forceGet = false
        var rawUrl = ""
        val rawHeaders = mutableMapOf<String, String>()
        // Every non-empty data value, in the order given; they are joined later.
        val dataParts = mutableListOf<String>()
        // Raw user:pass from -u, encoded only if no auth header turns up.
        var basicUserPass: String? = null

        var i = 0
        // A leading curl word is skipped case-insensitively; input without it is still parsed, so
        // flags plus a URL alone also work.
        if (tokens.firstOrNull()?.equals("curl", ignoreCase = true) == true) {
            i = 1
        }

        // Flags that take a value move i by 2, and getOrNull turns a trailing flag with no value
        // into null or an empty string instead of throwing. Unknown flags move i by 1, so their
        // argument is then read as its own token and becomes the URL if it starts with http(s) and
        // no URL is set yet.
        while (i < tokens.size) {
            val tok = tokens[i]
            when {
                tok == "-X" || tok == "--request" -> {
                    explicitMethod = tokens.getOrNull(i + 1)?.uppercase()
                    i += 2
                }
                // Attached form such as -XPOST; it comes after the exact -X check, so -X on its
                // own still reads the next token.
                tok.startsWith("-X") && tok.length > 2 -> {
                    explicitMethod = tok.substring(2).uppercase()
                    i += 1
                }
                tok.startsWith("--request=") -> {
                    explicitMethod = tok.substringAfter("=").uppercase()
                    i += 1
                }
                // -G beats every other method hint when the method is inferred below.
                tok == "-G" || tok == "--get" -> {
                    forceGet = true
                    i += 1
                }
                tok == "--url" -> {
                    rawUrl = tokens.getOrNull(i + 1) ?: ""
                    i += 2
                }
                tok.startsWith("--url=") -> {
                    rawUrl = tok.substringAfter("=")
                    i += 1
                }
                // Headers go into a map, so a later header with the same name replaces an earlier
                // one.
                tok == "-H" || tok == "--header" -> {
                    parseHeaderLine(tokens.getOrNull(i + 1) ?: "", rawHeaders)
                    i += 2
                }
                tok.startsWith("--header=") -> {
                    parseHeaderLine(tok.substringAfter("="), rawHeaders)
                    i += 1
                }
                tok == "-u" || tok == "--user" -> {
                    basicUserPass = tokens.getOrNull(i + 1)
                    i += 2
                }
                // All these flags are handled alike: the value is stored exactly as given. Empty
                // values are dropped so they add no stray & when the parts are joined.
                tok == "-d" || tok == "--data" || tok == "--data-raw" || tok == "--data-binary" ||
                    tok == "--data-ascii" || tok == "--data-urlencode" || tok == "--json" -> {
                    val rawValue = tokens.getOrNull(i + 1) ?: ""
                    if (rawValue.isNotEmpty()) {
                        dataParts.add(rawValue)
                    }
                    i += 2
                }
                // Attached form -dvalue; the length check ensures the remainder is never empty.
                tok.startsWith("-d") && tok.length > 2 -> {
                    dataParts.add(tok.substring(2))
                    i += 1
                }
                tok.startsWith("--data=") || tok.startsWith("--data-raw=") ||
                    tok.startsWith("--data-binary=") || tok.startsWith("--json=") -> {
                    val value = tok.substringAfter("=")
                    if (value.isNotEmpty()) {
                        dataParts.add(value)
                    }
                    i += 1
                }
                // A bare URL is taken only if none is set yet, while --url always assigns, so
                // --url replaces an earlier bare URL.
                tok.startsWith("http://", ignoreCase = true) ||
                    tok.startsWith("https://", ignoreCase = true) -> {
                    if (rawUrl.isBlank()) {
                        rawUrl = tok
                    }
                    i += 1
                }
                else -> i += 1
            }
        }

        // Fall back to scanning the raw input for the first URL
        if (rawUrl.isBlank()) {
            val urlMatch = Regex("https?://[^\\s'\"\\\\`]+").find(cleanedInput)
            if (urlMatch != null) {
                rawUrl = urlMatch.value.trimEnd(',', ';', ')')
            }
        }

        if (rawUrl.isBlank()) {
            return Result.failure(IllegalArgumentException("No http:// or https:// URL found in cURL command."))
        }

        // Repeated data parts are joined with &, as curl does, e.g. -d a=1 -d b=2 gives a=1&b=2.
        val combinedBody = dataParts.joinToString("&").trim()
        // Precedence: -G, then explicit GET, then explicit POST or PUT (both mapped to POST), then
        // any body means POST. Other explicit methods fall through to the body check, e.g. -X
        // DELETE with no data becomes GET.
        val inferredMethod = when {
            forceGet -> CustomHttpMethod.GET
            explicitMethod == "GET" -> CustomHttpMethod.GET
            explicitMethod == "POST" || explicitMethod == "PUT" -> CustomHttpMethod.POST
            combinedBody.isNotBlank() -> CustomHttpMethod.POST
            else -> CustomHttpMethod.GET
        }

        // Readable lines returned with the endpoint; warnings only ever receives the invalid-JSON
        // message.
        val summary = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // cleanUrl is rewritten in stages: query cleanup, then GET form data, then model
        // templating.
        var cleanUrl = rawUrl
        // Defaults that stay if a header is found; both are cleared further down when no
        // credential source turns up at all.
        var authHeaderName = "Authorization"
        var authHeaderPrefix = "Bearer "
        val extractedKeys = mutableListOf<String>()
        val extraHeaders = mutableMapOf<String, String>()
        // Used as the GET prompt parameter when none of the known prompt names appears.
        var detectedQueryParam = "prompt"
        var foundAuthHeader = false

        // mutableMapOf keeps insertion order, so the first auth-like header in the command becomes
        // the credential, and later ones fall through to extraHeaders. The three content headers
        // are dropped and stored nowhere.
        for ((hName, hValue) in rawHeaders) {
            val lowerName = hName.lowercase()
            when {
                lowerName == "content-type" -> continue
                lowerName == "content-length" -> continue
                lowerName == "accept-encoding" -> continue
                !foundAuthHeader && (
                    lowerName in AUTH_HEADER_CANDIDATES ||
                        lowerName.contains("api-key") ||
                        lowerName.contains("auth")
                ) -> {
                    foundAuthHeader = true
                    authHeaderName = hName
                    val trimmedVal = hValue.trim()
                    when {
                        // The match ignores case, but the stored prefix is always the fixed
                        // spelling. The substring lengths 7 and 6 cover the scheme word plus its
                        // space, e.g. bearer abc stores prefix "Bearer " and key abc.
                        trimmedVal.startsWith("Bearer ", true) -> {
                            authHeaderPrefix = "Bearer "
                            val secret = trimmedVal.substring(7).trim()
                            // A placeholder such as $TOKEN is not stored as a key, but the header
                            // name and prefix are still kept.
                            if (!isPlaceholderToken(secret)) extractedKeys.add(secret)
                        }
                        trimmedVal.startsWith("Basic ", true) -> {
                            authHeaderPrefix = "Basic "
                            val secret = trimmedVal.substring(6).trim()
                            if (!isPlaceholderToken(secret)) extractedKeys.add(secret)
                        }
                        trimmedVal.startsWith("Token ", true) -> {
                            authHeaderPrefix = "Token "
                            val secret = trimmedVal.substring(6).trim()
                            if (!isPlaceholderToken(secret)) extractedKeys.add(secret)
                        }
                        else -> {
                            // No known scheme: the whole value is the key and the prefix is empty.
                            authHeaderPrefix = ""
                            if (!isPlaceholderToken(trimmedVal)) extractedKeys.add(trimmedVal)
                        }
                    }
                }
                else -> extraHeaders[hName] = hValue
            }
        }

        // -u counts only when no auth header was found; user:pass is Base64-encoded for HTTP
        // Basic, e.g. a:b becomes YTpi.
        if (!foundAuthHeader && !basicUserPass.isNullOrBlank()) {
            authHeaderName = "Authorization"
            authHeaderPrefix = "Basic "
            extractedKeys.add(Base64.getEncoder().encodeToString(basicUserPass.toByteArray()))
        }

        // toHttpUrlOrNull gives null for a URL OkHttp can't parse, and then the query is left
        // untouched. Otherwise the query is rebuilt from scratch, keeping only parameters that are
        // neither key nor prompt.
        val httpUrl = cleanUrl.toHttpUrlOrNull()
        if (httpUrl != null && httpUrl.querySize > 0) {
            val rebuilt = httpUrl.newBuilder().query(null)
            for (idx in 0 until httpUrl.querySize) {
                val paramName = httpUrl.queryParameterName(idx)
                val paramValue = httpUrl.queryParameterValue(idx) ?: ""
                val lowerParamName = paramName.lowercase()
                when {
                    // QUERY as the header name means the prefix field holds the parameter name,
                    // e.g. ?key=abc gives name QUERY, prefix key and key abc. Setting
                    // foundAuthHeader means only the first key-like parameter is taken.
                    !foundAuthHeader && extractedKeys.isEmpty() && lowerParamName in KEY_QUERY_PARAM_NAMES -> {
                        authHeaderName = "QUERY"
                        authHeaderPrefix = paramName
                        if (!isPlaceholderToken(paramValue)) extractedKeys.add(paramValue)
                        foundAuthHeader = true
                    }
                    // Prompt parameters are removed only for GET; for POST they stay in the URL.
                    inferredMethod == CustomHttpMethod.GET && lowerParamName in PROMPT_QUERY_PARAM_NAMES -> {
                        detectedQueryParam = paramName
                    }
                    else -> rebuilt.addQueryParameter(paramName, paramValue)
                }
            }
            cleanUrl = rebuilt.build().toString()
        }

        // For GET requests, form-style body data is moved into the query string
        if (inferredMethod == CustomHttpMethod.GET && combinedBody.isNotBlank()) {
            // A body starting with { is not moved into the query.
            if (!combinedBody.startsWith("{")) {
                val pairs = combinedBody.split("&")
                val keptParams = mutableListOf<Pair<String, String>>()
                for (pairText in pairs) {
                    val eqIndex = pairText.indexOf('=')
                    // Pairs with no = or an empty name, such as flag or =x, are skipped; values
                    // are used as written, without URL-decoding.
                    if (eqIndex <= 0) continue
                    val rawKey = pairText.substring(0, eqIndex).trim()
                    val rawValue = pairText.substring(eqIndex + 1).trim()
                    val lowerKey = rawKey.lowercase()
                    when {
                        !foundAuthHeader && lowerKey in KEY_QUERY_PARAM_NAMES -> {
                            authHeaderName = "QUERY"
                            authHeaderPrefix = rawKey
                            if (!isPlaceholderToken(rawValue)) extractedKeys.add(rawValue)
                            foundAuthHeader = true
                        }
                        // No method check is needed here because this block only runs for GET.
                        lowerKey in PROMPT_QUERY_PARAM_NAMES -> {
                            detectedQueryParam = rawKey
                        }
                        else -> keptParams.add(rawKey to rawValue)
                    }
                }
                if (keptParams.isNotEmpty()) {
                    // Kept pairs are appended after the query parameters that remain; if the URL
                    // can't be parsed they are dropped.
                    val finalized = cleanUrl.toHttpUrlOrNull()?.newBuilder()?.also { urlBuilder ->
                        keptParams.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
                    }?.build()
                    if (finalized != null) cleanUrl = finalized.toString()
                }
            }
        }

        // Cleared only when nothing was found; a header holding a placeholder keeps its name and
        // prefix with an empty key list.
        if (!foundAuthHeader && extractedKeys.isEmpty()) {
            authHeaderName = ""
            authHeaderPrefix = ""
        }

        // e.g. .../models/m-1:generateContent yields m-1, and the path becomes
        // .../models/{{model}}:generateContent; replace changes every occurrence of that segment.
        var detectedModel = extractModelFromUrl(cleanUrl)
        if (detectedModel.isNotBlank()) {
            cleanUrl = cleanUrl.replace("/models/$detectedModel", "/models/{{model}}")
        }

        // The style and template used for GET, or for a POST without a body.
        var payloadStyle = if (inferredMethod == CustomHttpMethod.GET) {
            CustomPayloadStyle.GET_QUERY
        } else {
            CustomPayloadStyle.PROMPT_JSON
        }
        var bodyTemplate = "{\"prompt\":\"{{prompt}}\"}"

        if (inferredMethod == CustomHttpMethod.POST && combinedBody.isNotBlank()) {
            val trimmedBody = combinedBody.trim()
            if (trimmedBody.startsWith("{")) {
                try {
                    // JSONObject throws on malformed text, and the catch below then keeps the body
                    // raw and adds a warning.
                    val json = JSONObject(trimmedBody)

                    // A concrete model in the body replaces the one from the URL; placeholder
                    // values such as {{model}} or $MODEL are ignored.
                    val bodyModel = json.optString("model", "").trim()
                    if (bodyModel.isNotBlank() && !isPlaceholderToken(bodyModel)) {
                        detectedModel = bodyModel
                    }

                    val keys = json.keys().asSequence().toSet()
                    val hasMessages = json.optJSONArray("messages") != null
                    // A messages body whose URL matches this check never gets the chat style and
                    // falls to the custom template instead.
                    val isAnthropicMessages = cleanUrl.lowercase().contains("anthropic") ||
                        cleanUrl.lowercase().endsWith("/messages")
                    val allStandardFields = keys.all { it in STANDARD_OPENAI_FIELDS }

                    // Order matters. {"prompt":"hi","model":"m"} stays PROMPT_JSON.
                    // {"model":"m","messages":[...],"temperature":0.2} becomes OPENAI_CHAT with
                    // the default template unchanged. Adding any other key, such as user_id, makes
                    // it CUSTOM_TEMPLATE.
                    payloadStyle = when {
                        keys == setOf("prompt") || keys == setOf("prompt", "model") -> {
                            bodyTemplate = "{\"prompt\":\"{{prompt}}\"}"
                            CustomPayloadStyle.PROMPT_JSON
                        }
                        hasMessages && !isAnthropicMessages && allStandardFields -> {
                            CustomPayloadStyle.OPENAI_CHAT
                        }
                        else -> {
                            bodyTemplate = buildTemplateFromJsonObject(json, detectedModel.isNotBlank())
                            CustomPayloadStyle.CUSTOM_TEMPLATE
                        }
                    }
                } catch (_: Exception) {
                    payloadStyle = CustomPayloadStyle.CUSTOM_TEMPLATE
                    bodyTemplate = trimmedBody
                    warnings.add("Body was not valid JSON; kept raw template. Use {{prompt}} where input should go.")
                }
            } else {
                // A non-JSON POST body, such as form data, becomes the template as written, with
                // no warning.
                payloadStyle = CustomPayloadStyle.CUSTOM_TEMPLATE
                bodyTemplate = trimmedBody
            }
        } else if (inferredMethod == CustomHttpMethod.POST &&
            cleanUrl.lowercase().contains("/chat/completions")
        ) {
            // A POST with no body to a chat completions path gets the chat style from the path
            // alone.
            payloadStyle = CustomPayloadStyle.OPENAI_CHAT
        }

        val endpointName = deriveFriendlyName(cleanUrl, detectedModel)

        summary.add("Method: ${inferredMethod.label} • Format: ${payloadStyle.displayName}")
        if (detectedModel.isNotBlank()) summary.add("Model: $detectedModel")
        when {
            extractedKeys.isNotEmpty() -> {
                // For query auth the summary shows the parameter form, e.g. ?key=, instead of a
                // header name.
                val where = if (authHeaderName == "QUERY") "?${authHeaderPrefix}=" else authHeaderName
                summary.add("Auth: $where (${extractedKeys.size} key extracted)")
            }
            // A header was found, but its value was a placeholder, so no key was stored.
            foundAuthHeader -> summary.add("Auth Header: $authHeaderName (paste your key below)")
        }
        if (extraHeaders.isNotEmpty()) {
            summary.add("Extra Headers: ${extraHeaders.keys.joinToString(", ")}")
        }

        // apiKeys is deduplicated, so the same key taken twice is stored once.
        val endpoint = CustomAiEndpoint(
            id = existingId ?: UUID.randomUUID().toString(),
            name = endpointName,
            url = cleanUrl,
            method = inferredMethod,
            payloadStyle = payloadStyle,
            model = detectedModel,
            apiKeys = extractedKeys.distinct(),
            queryParamName = detectedQueryParam,
            bodyTemplate = bodyTemplate,
            authHeaderName = authHeaderName,
            authHeaderPrefix = authHeaderPrefix,
            extraHeaders = extraHeaders
        )

        return Result.success(
            CurlParseResult(
                endpoint = endpoint,
                detectedFieldsSummary = summary,
                warnings = warnings
            )
        )
    }

    /**
     * A small shell lexer: single quotes, double quotes with \ escaping only " \ ` $, $'...'
     * strings, and backslash escapes outside quotes, with no variable expansion. hasToken lets an
     * empty quoted '' become an empty token.
     */
    internal fun tokenizeShellCommand(raw: String): List<String> {
        val unixLines = raw.replace("\r\n", "\n")
        // Join bash (\) and cmd (^) line continuations
        val joined = unixLines
            .replace(Regex("""\\\s*\n"""), " ")
            .replace(Regex("""\^\s*\n"""), " ")

        val tokens = mutableListOf<String>()
        var current = StringBuilder()
        var inSingle = false
        var inDouble = false
        var inAnsiSingle = false
        var hasToken = false

        var i = 0
        while (i < joined.length) {
            val c = joined[i]
            when {
                inSingle -> {
                    if (c == '\'') {
                        inSingle = false
                    } else {
                        current.append(c)
                    }
                    hasToken = true
                }
                inAnsiSingle -> {
                    // Inside $'...', only \n, \r and \t are translated; any other escaped
                    // character is kept without its backslash, e.g. \x41 gives x41.
                    if (c == '\\' && i + 1 < joined.length) {
                        when (val next = joined[i + 1]) {
                            'n' -> current.append('\n')
                            'r' -> current.append('\r')
                            't' -> current.append('\t')
                            '\'', '\\' -> current.append(next)
                            else -> current.append(next)
                        }
                        i++
                    } else if (c == '\'') {
                        inAnsiSingle = false
                    } else {
                        current.append(c)
                    }
                    hasToken = true
                }
                inDouble -> {
                    // A backslash escapes only " \ ` $ here; otherwise both characters stay, so
                    // "a\nb" keeps the backslash and the n.
                    if (c == '\\' && i + 1 < joined.length) {
                        when (val next = joined[i + 1]) {
                            '"', '\\', '`', '$' -> {
                                current.append(next)
                                i++
                            }
                            else -> current.append(c)
                        }
                    } else if (c == '"') {
                        inDouble = false
                    } else {
                        current.append(c)
                    }
                    hasToken = true
                }
                // Only $ directly followed by ' starts such a string; any other $ is taken
                // literally.
                c == '$' && i + 1 < joined.length && joined[i + 1] == '\'' -> {
                    inAnsiSingle = true
                    hasToken = true
                    i++
                }
                c == '\'' -> {
                    inSingle = true
                    hasToken = true
                }
                c == '"' -> {
                    inDouble = true
                    hasToken = true
                }
                // An unquoted backslash keeps the next character literally, e.g. a\ b is the
                // single token "a b".
                c == '\\' && i + 1 < joined.length -> {
                    current.append(joined[i + 1])
                    hasToken = true
                    i++
                }
                // Whitespace ends a token only once one has started, so runs of spaces give no
                // empty tokens, while '' still does.
                c.isWhitespace() -> {
                    if (hasToken) {
                        tokens.add(current.toString())
                        current = StringBuilder()
                        hasToken = false
                    }
                }
                else -> {
                    current.append(c)
                    hasToken = true
                }
            }
            i++
        }
        // Flushes the last token; an unclosed quote just runs to the end of the input.
        if (hasToken) {
            tokens.add(current.toString())
        }
        return tokens
    }

    /**
     * Splits at the first colon, so values may contain colons, e.g. Authorization: Bearer a:b.
     * Lines with no colon, or that start with one, are ignored.
     */
    private fun parseHeaderLine(headerLine: String, out: MutableMap<String, String>) {
        val idx = headerLine.indexOf(':')
        if (idx <= 0) return
        val name = headerLine.substring(0, idx).trim()
        val value = headerLine.substring(idx + 1).trim()
        if (name.isNotEmpty()) {
            out[name] = value
        }
    }

    // True for empty values, shell variables, bracketed stand-ins and well-known dummy key names
    private fun isPlaceholderToken(value: String): Boolean {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return true
        val lower = trimmed.lowercase()
        // e.g. <KEY>, [token], {{model}} and $API_KEY all count as placeholders, as does any value
        // wrapped in braces.
        return trimmed.startsWith("$") ||
            (trimmed.startsWith("<") && trimmed.endsWith(">")) ||
            (trimmed.startsWith("[") && trimmed.endsWith("]")) ||
            (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
            lower == "your_api_key" ||
            lower == "your-api-key" ||
            lower == "gemini_api_key" ||
            lower == "openai_api_key" ||
            lower == "anthropic_api_key" ||
            lower.contains("replace_with")
    }

    private fun extractModelFromUrl(url: String): String {
        // The lazy group plus the optional :verb stops the model at a colon, e.g.
        // /models/m-1.5:stream?alt=x yields m-1.5. Only the first match in the URL is used.
        val regex = Regex("""/models/([a-zA-Z0-9._-]+?)(?::[a-zA-Z]+)?(?:[/?]|$)""")
        return regex.find(url)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    private fun buildTemplateFromJsonObject(source: JSONObject, hasModel: Boolean): String {
        // A deep copy made by reparsing the JSON text, so the caller's object is left as it was.
        val copy = JSONObject(source.toString())
        if (hasModel && copy.has("model")) copy.put("model", "{{model}}")

        // Structured content or messages shapes come first; if one matched, no flat prompt field
        // is touched or added.
        if (replacePromptInStructuredFields(copy)) {
            return copy.toString()
        }

        val promptKeys = listOf("prompt", "input", "query", "text", "message", "question")
        var replaced = false
        // The first key in list order wins. A nested object counts only if one of its own string
        // fields was replaced; otherwise the next key is tried.
        for (k in promptKeys) {
            when (val v = copy.opt(k)) {
                is String -> {
                    copy.put(k, "{{prompt}}")
                    replaced = true
                    break
                }
                is JSONObject -> {
                    if (replaceFirstTextField(v, "{{prompt}}")) {
                        replaced = true
                        break
                    }
                }
                else -> {}
            }
        }
        // The fallback when nothing fits: e.g. {"a":1} gains a prompt field set to {{prompt}}.
        if (!replaced) copy.put("prompt", "{{prompt}}")
        return copy.toString()
    }

    private fun replacePromptInStructuredFields(obj: JSONObject): Boolean {
        // Gemini-style body: contents[last].parts[0].text
        val contents = obj.optJSONArray("contents")
        // Only the first part of the last content entry is templated; earlier turns stay as
        // written.
        if (contents != null && contents.length() > 0) {
            val lastContent = contents.optJSONObject(contents.length() - 1)
            val parts = lastContent?.optJSONArray("parts")
            if (parts != null && parts.length() > 0) {
                val part0 = parts.optJSONObject(0)
                if (part0 != null && part0.has("text")) {
                    part0.put("text", "{{prompt}}")
                    return true
                }
            }
        }

        // Returns false when messages is missing or empty, so the caller falls back to flat keys.
        val messages = obj.optJSONArray("messages") ?: return false
        if (messages.length() == 0) return false

        var replacedUser = false
        // Walks from the last message back. Each system message with string content becomes
        // {{system}}, and the first user message found, or the last message whatever its role,
        // becomes {{message}}. e.g. [system, user, assistant, user] templates only the final user
        // turn.
        for (idx in messages.length() - 1 downTo 0) {
            val msg = messages.optJSONObject(idx) ?: continue
            val role = msg.optString("role")
            if (role.equals("system", true)) {
                if (msg.opt("content") is String) {
                    msg.put("content", "{{system}}")
                }
                continue
            }
            if (!replacedUser && (role.equals("user", true) || idx == messages.length() - 1)) {
                when (val content = msg.opt("content")) {
                    is String -> {
                        msg.put("content", "{{message}}")
                        replacedUser = true
                    }
                    is JSONArray -> {
                        if (content.length() > 0) {
                            val part = content.optJSONObject(0)
                            if (part != null && part.has("text")) {
                                part.put("text", "{{message}}")
                                replacedUser = true
                            }
                        }
                    }
                }
            }
        }
        // A top-level system string is templated only when a message was, so {{system}} appears
        // together with {{message}}.
        if (replacedUser && obj.opt("system") is String) {
            obj.put("system", "{{system}}")
        }
        return replacedUser
    }

    /**
     * Shallow: checks only direct string fields of obj, in list order.
     */
    private fun replaceFirstTextField(obj: JSONObject, placeholder: String): Boolean {
        val textKeys = listOf("prompt", "text", "query", "input", "message", "content")
        for (k in textKeys) {
            if (obj.opt(k) is String) {
                obj.put(k, placeholder)
                return true
            }
        }
        return false
    }

    private fun deriveFriendlyName(url: String, model: String): String {
        // The URL is cut at the braces of a {{model}} placeholder, which URI cannot parse. If
        // parsing still fails, the host is empty and the name is "Custom AI".
        val host = runCatching { URI(url.substringBefore("{{")).host?.lowercase().orEmpty() }.getOrDefault("")
        // Known host substrings are checked in order and the first one wins; otherwise the name
        // comes from the host, e.g. api.example.com gives Example API.
        val baseName = when {
            host.contains("groq") -> "Groq API"
            host.contains("deepseek") -> "DeepSeek API"
            host.contains("together") -> "Together AI"
            host.contains("fireworks") -> "Fireworks AI"
            host.contains("mistral") -> "Mistral API"
            host.contains("generativelanguage") -> "Gemini Custom"
            host.contains("anthropic") -> "Claude Custom"
            host.contains("openai") -> "OpenAI Custom"
            host.contains("openrouter") -> "OpenRouter Custom"
            host.contains("x.ai") -> "xAI Grok"
            host.contains("cerebras") -> "Cerebras AI"
            host.contains("perplexity") -> "Perplexity AI"
            host.contains("workers.dev") -> "Cloudflare AI"
            host.isNotBlank() -> {
                val nice = host
                    .removePrefix("api.")
                    .substringBefore('.')
                    .replaceFirstChar { it.uppercase() }
                "$nice API"
            }
            else -> "Custom AI"
        }
        // The model is appended unless the base name already contains it, e.g. Example API with
        // model m-1 gives Example API (m-1).
        return if (model.isNotBlank() && !baseName.contains(model, ignoreCase = true)) {
            "$baseName ($model)"
        } else {
            baseName
        }
    }
}
