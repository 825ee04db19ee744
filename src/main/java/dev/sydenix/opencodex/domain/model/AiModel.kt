/*
 * Describes one selectable chat model and holds a fixed catalogue of presets grouped by provider,
 * plus helpers that turn a saved model id into one usable with a chosen provider. The helpers are
 * called in a chain. resolveModelForProvider first runs normalizeDeprecatedModel, then checks the
 * caller's live ids, then isModelCompatibleWithProvider, and falls back to defaultModelFor. All
 * helpers are pure functions over the immutable PRESETS list and remap table, so no state is
 * shared between calls.
 */
package dev.sydenix.opencodex.domain.model

/**
 * contextLength falls back to 128000 for presets that omit it, and nothing in this file sets
 * isLiveFetched to true.
 */
data class AiModel(
    val id: String,
    val name: String,
    val provider: AiProvider,
    val description: String,
    val contextLength: Int = 128000,
    val isRecommended: Boolean = false,
    val isLiveFetched: Boolean = false
) {
    companion object {
        /**
         * Keys are lowercase because lookups lowercase the input first, so a mixed-case key would
         * never match; the table is consulted only for GEMINI.
         */
        private val DEPRECATED_MODEL_MAP = mapOf(
            "gemini-2.5-flash" to "gemini-3.8-flash",
            "models/gemini-2.5-flash" to "gemini-3.8-flash",
            "gemini-1.5-flash" to "gemini-3.8-flash",
            "models/gemini-1.5-flash" to "gemini-3.8-flash",
            "gemini-1.5-flash-latest" to "gemini-3.8-flash",
            "gemini-1.5-pro" to "gemini-3.8-pro",
            "models/gemini-1.5-pro" to "gemini-3.8-pro",
            "gemini-1.5-pro-latest" to "gemini-3.8-pro",
            "gemini-pro" to "gemini-3.8-pro"
        )
        /**
         * Order matters: defaultModelFor takes the first recommended entry per provider, and each
         * provider except CUSTOM has exactly one recommended entry here, while CUSTOM has no
         * entries at all.
         */
        val PRESETS: List<AiModel> = listOf(
            // OpenCodex Free AI (time-limited unlock via rewarded video ad)
            AiModel("opencodex-free-ai", "OpenCodex Free AI", AiProvider.OPENCODEX_FREE, "Built-in OpenCodex Free AI unlocked for 24h per rewarded video", isRecommended = true),

            // OpenRouter
            AiModel("deepseek/deepseek-chat", "DeepSeek V3", AiProvider.OPENROUTER, "Exceptional reasoning, code generation and debugging", isRecommended = true),
            AiModel("deepseek/deepseek-r1", "DeepSeek R1", AiProvider.OPENROUTER, "Deep step-by-step reasoning for complex architecture & bug hunting"),
            AiModel("qwen/qwen-2.5-coder-32b-instruct", "Qwen 2.5 Coder 32B", AiProvider.OPENROUTER, "Top open coding model tuned for multi-file edits and debugging"),
            AiModel("anthropic/claude-sonnet-4", "Claude Sonnet 4 (OpenRouter)", AiProvider.OPENROUTER, "High-precision software engineering and refactoring via OpenRouter", contextLength = 200_000),
            AiModel("google/gemini-2.5-pro-preview", "Gemini Pro (OpenRouter)", AiProvider.OPENROUTER, "1M+ context window repository analysis via OpenRouter", contextLength = 1_000_000),
            AiModel("openai/gpt-4.1", "GPT-4.1 (OpenRouter)", AiProvider.OPENROUTER, "Flagship coding & instruction following via OpenRouter", contextLength = 1_000_000),
            AiModel("meta-llama/llama-4-maverick", "Llama 4 Maverick", AiProvider.OPENROUTER, "Fast multimodal mixture-of-experts model from Meta", contextLength = 1_000_000),
            AiModel("meta-llama/llama-3.3-70b-instruct", "Llama 3.3 70B", AiProvider.OPENROUTER, "High quality open-weights model with broad language mastery"),
            AiModel("mistralai/codestral-2501", "Mistral Codestral", AiProvider.OPENROUTER, "Specialized coding model built specifically for code tasks", contextLength = 256_000),
            AiModel("mistralai/mistral-large-2411", "Mistral Large", AiProvider.OPENROUTER, "Flagship reasoning model for complex architectural refactoring"),

            // Gemini
            AiModel("gemini-3.8-flash", "Gemini 3.8 Flash", AiProvider.GEMINI, "Latest ultra-fast Gemini model recommended by Google AI for coding & chat", contextLength = 1_000_000, isRecommended = true),
            AiModel("gemini-3.8-pro", "Gemini 3.8 Pro", AiProvider.GEMINI, "Flagship Gemini reasoning for deep repository refactoring & debugging", contextLength = 2_000_000),
            AiModel("gemini-2.5-pro", "Gemini 2.5 Pro", AiProvider.GEMINI, "High-intelligence Gemini Pro with massive repository context window", contextLength = 2_000_000),
            AiModel("gemini-2.5-flash-lite", "Gemini 2.5 Flash Lite", AiProvider.GEMINI, "Cost-efficient, ultra-low latency Gemini Flash tier", contextLength = 1_000_000),
            AiModel("gemini-2.0-flash", "Gemini 2.0 Flash", AiProvider.GEMINI, "Fast general-purpose Gemini 2.0 coding model", contextLength = 1_000_000),
            AiModel("gemini-2.0-flash-lite", "Gemini 2.0 Flash Lite", AiProvider.GEMINI, "Lightweight high-throughput Gemini 2.0 tier", contextLength = 1_000_000),


            // OpenAI
            AiModel("gpt-4.1", "GPT-4.1", AiProvider.OPENAI, "OpenAI coding-focused flagship with 1M context window", contextLength = 1_000_000, isRecommended = true),
            AiModel("gpt-4.1-mini", "GPT-4.1 Mini", AiProvider.OPENAI, "Fast, affordable GPT-4.1 tier for daily editing & patches", contextLength = 1_000_000),
            AiModel("gpt-4o", "GPT-4o", AiProvider.OPENAI, "OpenAI versatile omni-model for high-precision code authoring"),
            AiModel("gpt-4o-mini", "GPT-4o Mini", AiProvider.OPENAI, "Fast, lightweight model for instant completions and routine edits"),
            AiModel("o4-mini", "o4-mini", AiProvider.OPENAI, "Fast STEM and algorithmic reasoning model", contextLength = 200_000),
            AiModel("o3-mini", "o3-mini", AiProvider.OPENAI, "Compact deep-reasoning model for debugging and math", contextLength = 200_000),
            AiModel("o1", "o1", AiProvider.OPENAI, "Deep deliberation model for intricate architectural problems", contextLength = 200_000),

            // Anthropic
            AiModel("claude-sonnet-4-20250514", "Claude Sonnet 4", AiProvider.ANTHROPIC, "Top-tier code generation, multi-file synthesis & debugging", contextLength = 200_000, isRecommended = true),
            AiModel("claude-3-7-sonnet-20250219", "Claude 3.7 Sonnet", AiProvider.ANTHROPIC, "Hybrid reasoning Claude model great for complex codebases", contextLength = 200_000),
            AiModel("claude-3-5-sonnet-20241022", "Claude 3.5 Sonnet", AiProvider.ANTHROPIC, "Reliable high-speed coding and refactoring model", contextLength = 200_000),
            AiModel("claude-3-5-haiku-20241022", "Claude 3.5 Haiku", AiProvider.ANTHROPIC, "Near-instant code assistance and inline modifications", contextLength = 200_000),

            // Ollama (Local / Offline)
            AiModel("qwen2.5-coder", "Qwen 2.5 Coder (Local)", AiProvider.OLLAMA, "Purpose-built local coding model over LAN", isRecommended = true),
            AiModel("deepseek-coder-v2", "DeepSeek Coder V2 (Local)", AiProvider.OLLAMA, "Offline MoE code assistant for local workstations"),
            AiModel("llama3.3", "Llama 3.3 (Local)", AiProvider.OLLAMA, "High-capability local Meta Llama model"),
            AiModel("llama3.2", "Llama 3.2 (Local)", AiProvider.OLLAMA, "Lightweight fast offline coding model"),
            AiModel("codellama", "CodeLlama (Local)", AiProvider.OLLAMA, "Classic Meta CodeLlama for local completion")
        )

        /**
         * Falls back in three steps: the recommended preset, then any preset of that provider,
         * then a fixed id; CUSTOM has no presets, so it always gets "gemini-3.8-flash".
         */
        fun defaultModelFor(provider: AiProvider): String =
            PRESETS.firstOrNull { it.provider == provider && it.isRecommended }?.id
                ?: PRESETS.firstOrNull { it.provider == provider }?.id
                ?: "gemini-3.8-flash"

        /**
         * Only GEMINI ids are remapped or stripped of a prefix; other providers get the trimmed
         * input back with its casing unchanged.
         */
        fun normalizeDeprecatedModel(provider: AiProvider, modelId: String): String {
            val trimmed = modelId.trim()
            // A blank id becomes the provider default, so the result is never blank.
            if (trimmed.isBlank()) return defaultModelFor(provider)
            if (provider != AiProvider.GEMINI) return trimmed

            // removePrefix is case-sensitive, so "Models/gemini-x" keeps its prefix, although the
            // lowercase map lookups below still catch listed ids in any casing.
            val withoutPrefix = trimmed.removePrefix("models/")
            // The full lowercased id is tried first, so "MODELS/Gemini-2.5-Flash" matches the
            // "models/gemini-2.5-flash" key and becomes "gemini-3.8-flash".
            DEPRECATED_MODEL_MAP[trimmed.lowercase()]?.let { return it }
            DEPRECATED_MODEL_MAP[withoutPrefix.lowercase()]?.let { return it }
            // Unlisted ids come back without the prefix, e.g. "models/gemini-2.0-flash" becomes
            // "gemini-2.0-flash".
            return withoutPrefix
        }

        /**
         * Returns false for blank ids, true for any preset id of that provider in any case, and
         * otherwise applies per-provider name rules.
         */
        fun isModelCompatibleWithProvider(provider: AiProvider, modelId: String): Boolean {
            val clean = modelId.trim()
            if (clean.isBlank()) return false
            if (PRESETS.any { it.provider == provider && it.id.equals(clean, ignoreCase = true) }) return true

            val lower = clean.lowercase()
            return when (provider) {
                AiProvider.OPENCODEX_FREE ->
                    lower == "opencodex-free-ai"
                AiProvider.GEMINI ->
                    lower.startsWith("gemini-") ||
                        lower.startsWith("models/gemini-") ||
                        lower.startsWith("gemma-") ||
                        lower.startsWith("learnlm-")
                // These are plain prefix checks, so any id beginning with "o1", "o3" or "o4"
                // passes, not only the listed presets.
                AiProvider.OPENAI ->
                    lower.startsWith("gpt-") ||
                        lower.startsWith("o1") ||
                        lower.startsWith("o3") ||
                        lower.startsWith("o4") ||
                        lower.startsWith("chatgpt-")
                AiProvider.ANTHROPIC -> lower.startsWith("claude-")
                // Any id containing a slash counts as an OPENROUTER id, such as "vendor/model".
                AiProvider.OPENROUTER ->
                    lower.contains("/") || lower == "openrouter/auto"
                // Accepts any name except those with the three cloud prefixes, so "llama3.2:8b"
                // passes while "gpt-4o" is rejected.
                AiProvider.OLLAMA ->
                    !lower.startsWith("gemini-") &&
                        !lower.startsWith("gpt-") &&
                        !lower.startsWith("claude-")
                // CUSTOM accepts every non-blank id.
                AiProvider.CUSTOM -> true
            }
        }

        /**
         * Prefer the user's saved model when it is valid for the current provider;
         * otherwise fall back to that provider's recommended default.
         * Ollama custom model names (llama-3, etc.) are preserved unless incompatible cloud IDs were used.
         */
        fun resolveModelForProvider(
            provider: AiProvider,
            requestedModel: String,
            knownLiveIds: Set<String> = emptySet()
        ): String {
            // Normalization runs first, so live ids are compared against the remapped id rather
            // than the raw input.
            val normalized = normalizeDeprecatedModel(provider, requestedModel)
            // A live id bypasses the prefix rules, matching case-insensitively, and the normalized
            // string keeps its own casing in the result.
            if (knownLiveIds.any { it.equals(normalized, ignoreCase = true) }) {
                return normalized
            }
            // Example: OPENAI with "claude-3-5-haiku" fails every OPENAI rule and resolves to
            // "gpt-4.1", while CUSTOM with a blank id resolves to "gemini-3.8-flash", which CUSTOM
            // accepts.
            return if (isModelCompatibleWithProvider(provider, normalized)) {
                normalized
            } else {
                defaultModelFor(provider)
            }
        }
    }
}
