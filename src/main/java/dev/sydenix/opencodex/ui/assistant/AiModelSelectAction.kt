/*
 * Callable click handler that selects the CUSTOM provider with this endpoint's model and id, then
 * calls onDismiss.
 */
package dev.sydenix.opencodex.ui.assistant

import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint

class AiModelSelectAction(
    private val state: AiSwitcherState,
    private val endpoint: CustomAiEndpoint,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // A blank model is passed as null rather than as an empty string.
        state.onSelectProviderAndModel(
            AiProvider.CUSTOM,
            endpoint.model.ifBlank { null },
            endpoint.id
        )
        onDismiss()
    }
}
