/*
 * Pins down how AiModel.resolveModelForProvider picks a model from a saved name. A name the
 * provider accepts is kept after trimming. A blank or foreign name falls back to defaultModelFor.
 */
package dev.sydenix.opencodex.domain.model

import org.junit.Assert.assertEquals
import org.junit.Test

class AiModelTest {
    @Test
    fun savedModelIsKeptOnlyWhereTheProviderTakesIt() {
        // The surrounding spaces are expected to be trimmed away.
        assertEquals("gpt-4o-mini", AiModel.resolveModelForProvider(AiProvider.OPENAI, " gpt-4o-mini "))
        assertEquals("llama-3", AiModel.resolveModelForProvider(AiProvider.OLLAMA, "llama-3"))
        // An OpenAI-style name saved under ANTHROPIC is not kept, so the provider's default comes
        // back.
        assertEquals(AiModel.defaultModelFor(AiProvider.ANTHROPIC), AiModel.resolveModelForProvider(AiProvider.ANTHROPIC, "gpt-4o"))
        assertEquals(AiModel.defaultModelFor(AiProvider.OPENAI), AiModel.resolveModelForProvider(AiProvider.OPENAI, ""))
        // The saved name is expected back with its own casing when the live list holds it in
        // another case.
        assertEquals("my-live-model", AiModel.resolveModelForProvider(AiProvider.OPENAI, "my-live-model", setOf("MY-LIVE-MODEL")))
    }
}
