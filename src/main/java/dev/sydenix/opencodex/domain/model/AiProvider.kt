/*
 * Lists the backends a model can belong to, each carrying an id string plus a label and
 * description text.
 */
package dev.sydenix.opencodex.domain.model

/**
 * For every constant the id equals the constant name, so looking one up by id or with valueOf
 * gives the same result.
 */
enum class AiProvider(val id: String, val displayName: String, val description: String) {
    OPENCODEX_FREE("OPENCODEX_FREE", "OpenCodex Free AI (24h)", "Built-in OpenCodex Free AI — watch 1 short video ad for 24h access"),
    OPENROUTER("OPENROUTER", "OpenRouter (Unified Cloud)", "Access DeepSeek, Llama, Codestral with multi-key auto rotation"),
    GEMINI("GEMINI", "Google Gemini", "Fast, high-context AI with multi-key failover via Gemini API Keys"),
    OPENAI("OPENAI", "OpenAI / ChatGPT", "GPT-4o, GPT-4o-mini & o-series with multi-key failover"),
    ANTHROPIC("ANTHROPIC", "Anthropic Claude", "Claude 3.5 Sonnet & Haiku with multi-key failover"),
    OLLAMA("OLLAMA", "Ollama (Local / LAN)", "100% offline private inference on local network workstation"),
    CUSTOM("CUSTOM", "Custom APIs (GET / POST)", "Multiple custom GET or POST AI endpoints with multi-key rotation")
}
