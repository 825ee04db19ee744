package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.data.ai.AiRepository
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Launches provider API key changes, custom AI endpoint management, and the free AI 24-hour unlock.
// Members used here and declared with the class's other members:
//   fun refreshModelsForProvider(provider: AiProvider, silent: Boolean)
class OpenCodexViewModel(
    application: Application,
    val preferencesManager: PreferencesManager,
    val aiRepository: AiRepository
) : AndroidViewModel(application) {

    private val _aiTestResult = MutableStateFlow<Result<String>?>(null)
    private val _isTestingConnection = MutableStateFlow(false)

    fun addProviderApiKeys(provider: AiProvider, rawInput: String) {
        viewModelScope.launch {
            preferencesManager.addProviderApiKeys(provider, rawInput)
            // Models are reloaded after the new keys are stored so the fetch can use them.
            refreshModelsForProvider(provider, silent = true)
        }
    }

    fun removeProviderApiKey(provider: AiProvider, key: String) {
        viewModelScope.launch {
            preferencesManager.removeProviderApiKey(provider, key)
        }
    }

    fun saveCustomAiEndpoint(endpoint: CustomAiEndpoint, setActive: Boolean = true) {
        viewModelScope.launch {
            preferencesManager.upsertCustomAiEndpoint(endpoint, setActive)
            // The endpoint is always saved; provider, model and model list change only when it is
            // made active.
            if (setActive) {
                preferencesManager.switchProviderAndModel(AiProvider.CUSTOM, endpoint.model)
                refreshModelsForProvider(AiProvider.CUSTOM, silent = true)
            }
        }
    }

    fun deleteCustomAiEndpoint(id: String) {
        viewModelScope.launch {
            preferencesManager.deleteCustomAiEndpoint(id)
        }
    }

    fun selectCustomAiEndpoint(id: String) {
        viewModelScope.launch {
            // The active id must be stored before switching provider and refreshing, so both act
            // on the endpoint just selected.
            preferencesManager.setActiveCustomAiId(id)
            preferencesManager.switchProviderAndModel(AiProvider.CUSTOM)
            refreshModelsForProvider(AiProvider.CUSTOM, silent = true)
        }
    }

    fun testCustomAiEndpoint(endpoint: CustomAiEndpoint) {
        viewModelScope.launch {
            _isTestingConnection.value = true
            // Clearing the previous result first means the UI never shows an old outcome while
            // this test runs.
            _aiTestResult.value = null
            val result = aiRepository.testCustomEndpoint(endpoint)
            _aiTestResult.value = result
            _isTestingConnection.value = false
        }
    }

    fun grantFreeAi24HourUnlock(switchToFreeAi: Boolean = false) {
        viewModelScope.launch {
            // Access is granted before any switch, so the free provider is never selected without
            // it.
            preferencesManager.grantFreeAi24HourAccess()
            if (switchToFreeAi) {
                preferencesManager.switchProviderAndModel(AiProvider.OPENCODEX_FREE)
            }
        }
    }

}
