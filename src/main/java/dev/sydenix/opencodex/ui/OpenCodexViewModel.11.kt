package dev.sydenix.opencodex.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.data.ai.AiRepository
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.AiProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    val preferencesManager = PreferencesManager(application)
    val aiRepository = AiRepository(application)

    private var activeAiJob: Job? = null

    // AI Chat Messages State
    private val _aiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    val aiMessages: StateFlow<List<AiMessage>> = _aiMessages.asStateFlow()

    private val _isAiGenerating = MutableStateFlow(false)
    val isAiGenerating: StateFlow<Boolean> = _isAiGenerating.asStateFlow()

    // AI Connection Test states
    private val _aiTestResult = MutableStateFlow<Result<String>?>(null)
    val aiTestResult: StateFlow<Result<String>?> = _aiTestResult.asStateFlow()

    private val _isTestingConnection = MutableStateFlow(false)
    val isTestingConnection: StateFlow<Boolean> = _isTestingConnection.asStateFlow()

    private val _liveModelsByProvider = MutableStateFlow<Map<AiProvider, List<dev.sydenix.opencodex.domain.model.AiModel>>>(emptyMap())
    val liveModelsByProvider: StateFlow<Map<AiProvider, List<dev.sydenix.opencodex.domain.model.AiModel>>> = _liveModelsByProvider.asStateFlow()

    private val _isFetchingModels = MutableStateFlow(false)
    val isFetchingModels: StateFlow<Boolean> = _isFetchingModels.asStateFlow()

    private val _modelFetchStatus = MutableStateFlow<String?>(null)
    val modelFetchStatus: StateFlow<String?> = _modelFetchStatus.asStateFlow()

    fun cancelAiGeneration() {
        activeAiJob?.cancel()
        _isAiGenerating.value = false
        // Clears the streaming flag on every message so none stays marked as streaming after
        // generation stops.
        _aiMessages.value = _aiMessages.value.map { msg ->
            if (msg.isStreaming) msg.copy(isStreaming = false) else msg
        }
    }

    fun clearAiChat() {
        _aiMessages.value = emptyList()
    }

    fun testAiConnection(
        provider: AiProvider,
        apiKey: String,
        customUrl: String? = null,
        model: String? = null
    ) {
        viewModelScope.launch {
            _isTestingConnection.value = true
            // Cleared first so a result from an earlier test is not shown while this one runs.
            _aiTestResult.value = null
            val res = aiRepository.testConnection(
                provider = provider,
                apiKey = apiKey,
                customBaseUrl = customUrl,
                customModel = model
            )
            _aiTestResult.value = res
            _isTestingConnection.value = false

            // Refreshed silently so the status line is left alone after a successful test.
            if (res.isSuccess) {
                refreshModelsForProvider(provider, silent = true)
            }
        }
    }

    fun refreshModelsForProvider(provider: AiProvider, silent: Boolean = false) {
        viewModelScope.launch {
            _isFetchingModels.value = true
            // Silent refreshes keep whatever status text is already shown.
            if (!silent) {
                _modelFetchStatus.value = null
            }
            val res = aiRepository.fetchAvailableModels(provider)
            if (res.isSuccess) {
                val models = res.getOrThrow()
                // An empty result leaves the provider's earlier list in place rather than wiping
                // it.
                if (models.isNotEmpty()) {
                    // A copied map is assigned because StateFlow only emits when the new value
                    // differs from the old one.
                    val currentMap = _liveModelsByProvider.value.toMutableMap()
                    currentMap[provider] = models
                    _liveModelsByProvider.value = currentMap
                }
                if (!silent) {
                    val liveCount = models.count { it.isLiveFetched }
                    _modelFetchStatus.value = if (liveCount > 0) {
                        "Loaded ${models.size} models ($liveCount live from API)"
                    } else {
                        "Showing ${models.size} curated models (add API key to fetch live account models)"
                    }
                }
            } else if (!silent) {
                val e = res.exceptionOrNull()
                _modelFetchStatus.value = "Model fetch failed: ${e?.message}"
            }
            _isFetchingModels.value = false
        }
    }

    fun switchAiProviderAndModel(
        provider: AiProvider,
        modelId: String? = null,
        customEndpointId: String? = null
    ) {
        viewModelScope.launch {
            // Snapshot of live model ids taken before any preference writes; an empty set if this
            // provider was never fetched or its fetch returned nothing.
            val knownLiveIds = _liveModelsByProvider.value[provider]?.map { it.id }?.toSet() ?: emptySet()
            
            // Handle custom endpoint switching and its current model override
            if (provider == AiProvider.CUSTOM) {
                // A blank endpoint id counts as none, and the stored active endpoint stays
                // selected.
                val targetEpId = customEndpointId?.takeIf { it.isNotBlank() }
                if (targetEpId != null) {
                    preferencesManager.setActiveCustomAiId(targetEpId)
                }
                
                if (!modelId.isNullOrBlank()) {
                    val endpoints = preferencesManager.customAiEndpointsFlow.first()
                    val activeId = targetEpId ?: preferencesManager.activeCustomAiIdFlow.first()
                    // Falls back to the first endpoint when the active id matches none; with no
                    // endpoints, nothing is written.
                    val activeEp = endpoints.find { it.id == activeId } ?: endpoints.firstOrNull()
                    // Writes only when the trimmed model differs, so choosing the current model
                    // skips the upsert.
                    if (activeEp != null && activeEp.model != modelId.trim()) {
                        preferencesManager.upsertCustomAiEndpoint(activeEp.copy(model = modelId.trim()), true)
                    }
                }
            }
            
            preferencesManager.switchProviderAndModel(
                provider = provider,
                newModelId = modelId,
                liveModels = knownLiveIds
            )
            
            // Fetch live models for the new provider unless some were already fetched live
            val existingModels = _liveModelsByProvider.value[provider] ?: emptyList()
            // A list holding only curated models still triggers a fetch.
            val isFetchedAlready = existingModels.any { it.isLiveFetched }
            // OPENCODEX_FREE never triggers a model fetch here.
            if (!isFetchedAlready && provider != AiProvider.OPENCODEX_FREE) {
                refreshModelsForProvider(provider, silent = true)
            }
        }
    }

}
