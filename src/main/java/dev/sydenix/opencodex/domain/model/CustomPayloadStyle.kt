/*
 * Lists the request shapes for sending a prompt to a custom endpoint; each value pairs a display
 * label with a sample of the method and body.
 */
package dev.sydenix.opencodex.domain.model

enum class CustomPayloadStyle(val displayName: String, val description: String) {
    OPENAI_CHAT(
        displayName = "OpenAI Chat JSON",
        description = "POST {\"model\": ..., \"messages\": [...]}"
    ),
    PROMPT_JSON(
        displayName = "Prompt JSON",
        description = "POST {\"prompt\": \"...\"}"
    ),
    CUSTOM_TEMPLATE(
        displayName = "Custom JSON Template",
        description = "POST custom body using {{prompt}} placeholder"
    ),
    /**
     * Only this style uses GET, putting the prompt in the query string or URL.
     */
    GET_QUERY(
        displayName = "GET Query Parameter",
        description = "GET ?prompt=... or {{prompt}} in URL"
    )
}
