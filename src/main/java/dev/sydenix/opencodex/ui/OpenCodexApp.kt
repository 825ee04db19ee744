/*
 * Builds the app's root UI. It collects every view-model flow as Compose state and derives the
 * active AI provider, its display label, the set of configured providers and the model-switcher
 * state. It then passes everything to a content host that cross-fades between screens and shows an
 * optional bottom navigation bar. Collected values are rewrapped with rememberUpdatedState, so the
 * host receives State objects and reads them where they are used. The remaining functions forward
 * user actions to the view model, turning results into toasts or a share chooser. The editor
 * callbacks cast the screen to Screen.Editor to get the project root.
 */
package dev.sydenix.opencodex.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GifBox
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.OpenCodexTheme
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.OutputRecommendation
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.core.updater.GitHubRelease
import dev.sydenix.opencodex.data.ai.PatchApplyResult
import dev.sydenix.opencodex.data.github.GitHubUser
import dev.sydenix.opencodex.data.github.GitSigningConfig
import dev.sydenix.opencodex.data.local.ProjectRepoMetadata
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --------------------------------------------------------------------
// Screen Routing View
// --------------------------------------------------------------------
@Composable
fun OpenCodexApp(viewModel: OpenCodexViewModel = viewModel()) {
    // The context is not used for layout here. It is handed down so that callbacks can show
    // toasts, start the backup share chooser and pass it to the update download.
    val context = LocalContext.current
    // The scope is tied to this composition, so coroutines launched from it, such as the
    // dark-theme write, are cancelled when OpenCodexApp leaves the composition.
    val scope = rememberCoroutineScope()
    // Density converts the pixel values of the keyboard inset, the navigation-bar inset and the
    // measured bar height into dp below.
    val density = LocalDensity.current

    // Each collectAsState call subscribes to a view-model flow and recomposes OpenCodexApp
    // whenever that flow emits. The calls without an initial value rely on StateFlow, which always
    // has a current value.
    val currentScreen by viewModel.currentScreen.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val activeProjectFiles by viewModel.activeProjectFiles.collectAsState()
    val darkTheme by viewModel.darkTheme.collectAsState()
    val editorFontSize by viewModel.editorFontSize.collectAsState()
    val wordWrap by viewModel.wordWrap.collectAsState()
    val autoIndent by viewModel.autoIndent.collectAsState()

    // The provider is kept as an id string. It is compared with AiProvider ids for the label and
    // the free-AI flag, and parsed into an enum further down.
    val aiProvider by viewModel.aiProvider.collectAsState()
    val aiModel by viewModel.aiModel.collectAsState()
    val openRouterApiKey by viewModel.openRouterApiKey.collectAsState()
    val geminiApiKey by viewModel.geminiApiKey.collectAsState()
    val openAiApiKey by viewModel.openAiApiKey.collectAsState()
    val anthropicApiKey by viewModel.anthropicApiKey.collectAsState()
    // Each provider has both a list of keys and a single key. The provider counts as configured
    // when either one holds something.
    val openRouterApiKeys by viewModel.openRouterApiKeys.collectAsState()
    val geminiApiKeys by viewModel.geminiApiKeys.collectAsState()
    val openAiApiKeys by viewModel.openAiApiKeys.collectAsState()
    val anthropicApiKeys by viewModel.anthropicApiKeys.collectAsState()
    val customAiEndpoints by viewModel.customAiEndpoints.collectAsState()
    val activeCustomAiId by viewModel.activeCustomAiId.collectAsState()
    // The value is an epoch time in milliseconds. It is compared with System.currentTimeMillis
    // when the configured providers are built.
    val freeAiUnlockExpiryMs by viewModel.freeAiUnlockExpiryMs.collectAsState()
    val customAiUrl by viewModel.customAiUrl.collectAsState()
    val customAiKey by viewModel.customAiKey.collectAsState()
    val customAiModel by viewModel.customAiModel.collectAsState()
    val ollamaUrl by viewModel.ollamaUrl.collectAsState()
    val ollamaModel by viewModel.ollamaModel.collectAsState()
    val postUpdateNotice by viewModel.postUpdateNotice.collectAsState()
    // Snippets are collected with an explicit empty initial list. Screens see an empty list until
    // the flow's first emission arrives.
    val snippets by viewModel.snippets.collectAsState(initial = emptyList())

    val githubUsername by viewModel.githubUsername.collectAsState()
    val githubToken by viewModel.githubToken.collectAsState()
    val gitHubUser by viewModel.gitHubUser.collectAsState()
    val gitSigningConfig by viewModel.gitSigningConfig.collectAsState()
    val availableRelease by viewModel.availableRelease.collectAsState()
    val isCheckingUpdate by viewModel.isCheckingUpdate.collectAsState()
    val updateCheckStatus by viewModel.updateCheckStatus.collectAsState()
    val updateRepo by viewModel.updateRepo.collectAsState()
    val updateLandingUrl by viewModel.updateLandingUrl.collectAsState()
    val lastUpdateCheck by viewModel.lastUpdateCheck.collectAsState()
    val isCloningRepo by viewModel.isCloningRepo.collectAsState()
    val cloneStatusMessage by viewModel.cloneStatusMessage.collectAsState()

    val aiMessages by viewModel.aiMessages.collectAsState()

    val isAiGenerating by viewModel.isAiGenerating.collectAsState()
    val aiTestResult by viewModel.aiTestResult.collectAsState()
    val isTestingConnection by viewModel.isTestingConnection.collectAsState()
    // In-app model fetching: fetched model ids per provider + fetch status (drives the chat switcher).
    val liveModelsByProvider by viewModel.liveModelsByProvider.collectAsState()
    val isFetchingModels by viewModel.isFetchingModels.collectAsState()
    val modelFetchStatus by viewModel.modelFetchStatus.collectAsState()
    val activeProjectRepoMeta by viewModel.activeProjectRepoMeta.collectAsState()
    val pendingFilesToOpen by viewModel.pendingFilesToOpen.collectAsState()
    
    val selectedOutputProjectId by viewModel.selectedOutputProjectId.collectAsState()
    val outputProfile by viewModel.outputProfile.collectAsState()
    val deviceToolchain by viewModel.deviceToolchain.collectAsState()
    val outputLogs by viewModel.outputLogs.collectAsState()
    val outputWorkingDir by viewModel.outputWorkingDir.collectAsState()
    val isOutputRunning by viewModel.isOutputRunning.collectAsState()
    val builtApkFile by viewModel.builtApkFile.collectAsState()
    val outputCommandHistory by viewModel.outputCommandHistory.collectAsState()
    val webPreviewFile by viewModel.webPreviewFile.collectAsState()
    val outputProjectRepoMeta by viewModel.outputProjectRepoMeta.collectAsState()
    val outputAiMessages by viewModel.outputAiMessages.collectAsState()
    val isOutputAiGenerating by viewModel.isOutputAiGenerating.collectAsState()
    val activeRecommendation by viewModel.activeRecommendation.collectAsState()
    val showRecommendationPopup by viewModel.showRecommendationPopup.collectAsState()
    val isInstallingRecommendation by viewModel.isInstallingRecommendation.collectAsState()

    // "OpenCodex Free AI" is listed as a provider only while its unlock
    // hasn't expired.
    val isFreeAiProvider =
        aiProvider == dev.sydenix.opencodex.domain.model.AiProvider.OPENCODEX_FREE.id
    // The parse is keyed on aiProvider, so it reruns only when the id changes. valueOf matches the
    // enum constant name, and any string that matches no constant, such as an empty one, falls
    // back to OPENROUTER.
    val activeProviderEnum = remember(aiProvider) {
        try {
            dev.sydenix.opencodex.domain.model.AiProvider.valueOf(aiProvider)
        } catch (e: Exception) {
            dev.sydenix.opencodex.domain.model.AiProvider.OPENROUTER
        }
    }
    // The endpoint whose id equals activeCustomAiId wins. If none matches, the first endpoint is
    // used. The value is null only when there are no custom endpoints at all.
    val activeCustomEndpoint = customAiEndpoints.find { it.id == activeCustomAiId } ?: customAiEndpoints.firstOrNull()
    
    // Builds the label shown for the current AI. For a custom endpoint named "Work" with model
    // "m1", it reads "Work • m1". If that endpoint's model is blank, it reads "Work [" plus the
    // method label plus "]". With no endpoints, it shows the custom model text or "Custom API".
    val activeAiDisplayLabel = when (aiProvider) {
        dev.sydenix.opencodex.domain.model.AiProvider.OPENCODEX_FREE.id -> "OpenCodex Free AI"
        dev.sydenix.opencodex.domain.model.AiProvider.CUSTOM.id -> {
            when {
                activeCustomEndpoint != null && activeCustomEndpoint.model.isNotBlank() -> activeCustomEndpoint.name + " • " + activeCustomEndpoint.model
                activeCustomEndpoint != null -> activeCustomEndpoint.name + " [" + activeCustomEndpoint.method.label + "]"
                else -> customAiModel.ifBlank { "Custom API" }
            }
        }
        // The Ollama model is inserted as it stands. For example, model "qwen" gives "Ollama
        // (qwen)". Any provider not matched above simply shows aiModel.
        dev.sydenix.opencodex.domain.model.AiProvider.OLLAMA.id -> "Ollama (" + ollamaModel + ")"
        else -> aiModel
    }

    // The set is rebuilt only when one of these keys changes. The clock is read only at those
    // moments, so the free-AI entry reflects the time of the last rebuild rather than the current
    // instant.
    val configuredProviders = remember(
        freeAiUnlockExpiryMs, openRouterApiKeys, openRouterApiKey, geminiApiKeys, geminiApiKey,
        openAiApiKeys, openAiApiKey, anthropicApiKeys, anthropicApiKey,
        ollamaUrl, customAiEndpoints
    ) {
        // The rules are: a keyed provider is included if its key list is non-empty or its single
        // key is non-blank; Ollama is included if its URL is non-blank; Custom is included if at
        // least one endpoint exists.
        buildSet {
            // The comparison is strict. An expiry equal to the current time counts as expired, and
            // an expiry of 0 never lists the free provider.
            if (freeAiUnlockExpiryMs > System.currentTimeMillis()) add(AiProvider.OPENCODEX_FREE)
            if (openRouterApiKeys.isNotEmpty() || openRouterApiKey.isNotBlank()) add(AiProvider.OPENROUTER)
            if (geminiApiKeys.isNotEmpty() || geminiApiKey.isNotBlank()) add(AiProvider.GEMINI)
            if (openAiApiKeys.isNotEmpty() || openAiApiKey.isNotBlank()) add(AiProvider.OPENAI)
            if (anthropicApiKeys.isNotEmpty() || anthropicApiKey.isNotBlank()) add(AiProvider.ANTHROPIC)
            if (ollamaUrl.isNotBlank()) add(AiProvider.OLLAMA)
            if (customAiEndpoints.isNotEmpty()) add(AiProvider.CUSTOM)
        }
    }

    // Chooses the model id the switcher marks as active, keyed off the parsed enum rather than the
    // raw id string. Ollama falls back to "llama3.2" when its model is blank.
    val effectiveActiveModelId = when (activeProviderEnum) {
        AiProvider.OPENCODEX_FREE -> "opencodex-free-ai"
        // For a custom endpoint named "Local" with a blank model, the id becomes "Local". If no
        // endpoint exists, the chain reaches the Elvis operator and uses aiModel.
        AiProvider.CUSTOM -> activeCustomEndpoint?.model?.ifBlank { activeCustomEndpoint.name } ?: aiModel
        AiProvider.OLLAMA -> ollamaModel.ifBlank { "llama3.2" }
        else -> aiModel
    }

    // The switcher state is a new object on every recomposition. Its two callbacks go through
    // switchProviderAndModel and refreshProviderModels to the view model.
    val aiSwitcherState = AiSwitcherState(
        activeProvider = activeProviderEnum,
        activeModelId = effectiveActiveModelId,
        modelsByProvider = liveModelsByProvider,
        isFetchingModels = isFetchingModels,
        modelFetchStatus = modelFetchStatus,
        customEndpoints = customAiEndpoints,
        activeCustomEndpointId = activeCustomAiId,
        configuredProviders = configuredProviders,
        onSelectProviderAndModel = { provider, modelId, customId ->
            switchProviderAndModel(viewModel, provider, modelId, customId)
        },
        onRefreshModels = { provider -> refreshProviderModels(viewModel, provider) }
    )

    // A bottom IME inset above zero means the keyboard is showing. Reading it here recomposes the
    // root as the keyboard opens and closes, which hides and restores the bar.
    val isImeVisible = WindowInsets.ime.getBottom(density) > 0
    // The bottom bar is hidden in the editor and while the keyboard is open.
    val showBottomNavBar = currentScreen !is Screen.Editor && !isImeVisible
    // Holds the bar's last measured height in pixels, written through onBottomNavSizeChanged from
    // onSizeChanged. It is 0 until the first measurement and survives recomposition because it is
    // remembered.
    val measuredBottomNavHeightPx = remember { mutableIntStateOf(0) }
    // The NavigationBar below applies WindowInsets.navigationBars itself, so its measured height
    // includes this system inset. That is why the inset is subtracted here.
    val navInsetPx = WindowInsets.navigationBars.getBottom(density)
    // Space kept free for the bottom bar: its measured height without the system
    // navigation inset, but never less than 80dp.
    val bottomNavReservedPadding: Dp = if (showBottomNavBar) {
        // Example: a measured height of 300 px minus a 48 px inset gives 252 px. At density 2.625
        // that is 96 dp, which stays above the 80 dp floor. At 240 − 72 = 168 px and density 3,
        // the result is 56 dp, which is raised to 80 dp.
        val measuredContentDp = with(density) { (measuredBottomNavHeightPx.intValue - navInsetPx).coerceAtLeast(0).toDp() }
        maxOf(measuredContentDp, 80.dp)
    } else {
        // While the bar is hidden, screens get no reserved space, even though the last measured
        // height is still stored.
        0.dp
    }

    // The theme wraps the whole host, so every MaterialTheme.colorScheme read inside it, including
    // the Box background, follows the darkTheme setting.
    OpenCodexTheme(darkTheme = darkTheme) {
        // Each value read above is handed on as a State, which the screen host reads where it is shown.
        OpenCodexAppContent(
            viewModel, rememberUpdatedState(currentScreen), showBottomNavBar, measuredBottomNavHeightPx, context,
            rememberUpdatedState(projects), scope, rememberUpdatedState(darkTheme),
            rememberUpdatedState(availableRelease), rememberUpdatedState(isCloningRepo),
            rememberUpdatedState(cloneStatusMessage), rememberUpdatedState(postUpdateNotice),
            rememberUpdatedState(freeAiUnlockExpiryMs), rememberUpdatedState(activeProjectFiles),
            rememberUpdatedState(editorFontSize), rememberUpdatedState(wordWrap), rememberUpdatedState(autoIndent),
            rememberUpdatedState(aiMessages), rememberUpdatedState(isAiGenerating),
            rememberUpdatedState(activeProjectRepoMeta), rememberUpdatedState(pendingFilesToOpen),
            rememberUpdatedState(selectedOutputProjectId), rememberUpdatedState(outputProfile),
            rememberUpdatedState(deviceToolchain), rememberUpdatedState(outputLogs),
            rememberUpdatedState(outputWorkingDir), rememberUpdatedState(isOutputRunning),
            rememberUpdatedState(builtApkFile), rememberUpdatedState(outputCommandHistory),
            rememberUpdatedState(webPreviewFile), rememberUpdatedState(outputProjectRepoMeta),
            rememberUpdatedState(githubToken), rememberUpdatedState(outputAiMessages),
            rememberUpdatedState(isOutputAiGenerating), rememberUpdatedState(activeRecommendation),
            rememberUpdatedState(showRecommendationPopup), rememberUpdatedState(isInstallingRecommendation),
            rememberUpdatedState(aiProvider), rememberUpdatedState(aiModel), rememberUpdatedState(openRouterApiKey),
            rememberUpdatedState(geminiApiKey), rememberUpdatedState(openAiApiKey),
            rememberUpdatedState(anthropicApiKey), rememberUpdatedState(openRouterApiKeys),
            rememberUpdatedState(geminiApiKeys), rememberUpdatedState(openAiApiKeys),
            rememberUpdatedState(anthropicApiKeys), rememberUpdatedState(customAiUrl),
            rememberUpdatedState(customAiKey), rememberUpdatedState(customAiModel),
            rememberUpdatedState(customAiEndpoints), rememberUpdatedState(activeCustomAiId),
            rememberUpdatedState(ollamaUrl), rememberUpdatedState(ollamaModel), rememberUpdatedState(aiTestResult),
            rememberUpdatedState(isTestingConnection), rememberUpdatedState(liveModelsByProvider),
            rememberUpdatedState(isFetchingModels), rememberUpdatedState(modelFetchStatus),
            rememberUpdatedState(githubUsername), rememberUpdatedState(gitHubUser),
            rememberUpdatedState(gitSigningConfig), rememberUpdatedState(updateRepo),
            rememberUpdatedState(updateLandingUrl), rememberUpdatedState(lastUpdateCheck),
            rememberUpdatedState(isCheckingUpdate), rememberUpdatedState(updateCheckStatus),
            rememberUpdatedState(snippets), bottomNavReservedPadding, activeAiDisplayLabel, aiSwitcherState,
            isFreeAiProvider,
        )
    }
}

// Small readers that unwrap Compose state values for the app screen, plus two
// callbacks that forward provider and model choices to the view model.
private fun readScreen(currentScreen: State<Screen>): Screen = currentScreen.value

private fun readProjects(projects: State<List<Project>>): List<Project> = projects.value

private fun readActiveFiles(activeFiles: State<List<FileItem>>): List<FileItem> = activeFiles.value

private fun readDarkTheme(darkTheme: State<Boolean>): Boolean = darkTheme.value

private fun readFontSizeSp(fontSizeSp: State<Float>): Float = fontSizeSp.value

private fun readWordWrap(wordWrap: State<Boolean>): Boolean = wordWrap.value

private fun readAutoIndent(autoIndent: State<Boolean>): Boolean = autoIndent.value

private fun readAiProvider(aiProvider: State<String>): String = aiProvider.value

private fun readAiModel(aiModel: State<String>): String = aiModel.value

private fun readOpenRouterApiKey(openRouterApiKey: State<String>): String = openRouterApiKey.value

private fun readGeminiApiKey(geminiApiKey: State<String>): String = geminiApiKey.value

private fun readOpenAiApiKey(openAiApiKey: State<String>): String = openAiApiKey.value

private fun readAnthropicApiKey(anthropicApiKey: State<String>): String = anthropicApiKey.value

private fun readOpenRouterApiKeys(openRouterApiKeys: State<List<String>>): List<String> = openRouterApiKeys.value

private fun readGeminiApiKeys(geminiApiKeys: State<List<String>>): List<String> = geminiApiKeys.value

private fun readOpenAiApiKeys(openAiApiKeys: State<List<String>>): List<String> = openAiApiKeys.value

private fun readAnthropicApiKeys(anthropicApiKeys: State<List<String>>): List<String> = anthropicApiKeys.value

private fun readCustomAiEndpoints(customAiEndpoints: State<List<CustomAiEndpoint>>): List<CustomAiEndpoint> = customAiEndpoints.value

private fun readActiveCustomAiId(activeCustomAiId: State<String>): String = activeCustomAiId.value

private fun readFreeAiUnlockExpiryMs(freeAiUnlockExpiryMs: State<Long>): Long = freeAiUnlockExpiryMs.value

private fun readCustomAiUrl(customAiUrl: State<String>): String = customAiUrl.value

private fun readCustomAiKey(customAiKey: State<String>): String = customAiKey.value

private fun readCustomAiModel(customAiModel: State<String>): String = customAiModel.value

private fun readOllamaUrl(ollamaUrl: State<String>): String = ollamaUrl.value

private fun readOllamaModel(ollamaModel: State<String>): String = ollamaModel.value

private fun readPostUpdateNotice(postUpdateNotice: State<String>): String = postUpdateNotice.value

private fun readSnippets(snippets: State<List<CodeSnippet>>): List<CodeSnippet> = snippets.value

private fun readGithubUsername(githubUsername: State<String>): String = githubUsername.value

private fun readGithubToken(githubToken: State<String>): String = githubToken.value

private fun readGitHubUser(gitHubUser: State<GitHubUser?>): GitHubUser? = gitHubUser.value

private fun readGitSigningConfig(gitSigningConfig: State<GitSigningConfig>): GitSigningConfig = gitSigningConfig.value

private fun readAvailableRelease(availableRelease: State<GitHubRelease?>): GitHubRelease? = availableRelease.value

private fun readIsCheckingUpdate(isCheckingUpdate: State<Boolean>): Boolean = isCheckingUpdate.value

private fun readUpdateCheckStatus(updateCheckStatus: State<String?>): String? = updateCheckStatus.value

private fun readUpdateRepo(updateRepo: State<String>): String = updateRepo.value

private fun readUpdateLandingUrl(updateLandingUrl: State<String>): String = updateLandingUrl.value

private fun readLastUpdateCheck(lastUpdateCheck: State<String>): String = lastUpdateCheck.value

private fun readIsCloningRepo(isCloningRepo: State<Boolean>): Boolean = isCloningRepo.value

private fun readCloneStatusMessage(cloneStatusMessage: State<String?>): String? = cloneStatusMessage.value

private fun readAiMessages(aiMessages: State<List<AiMessage>>): List<AiMessage> = aiMessages.value

private fun readIsAiGenerating(isAiGenerating: State<Boolean>): Boolean = isAiGenerating.value

private fun readAiTestResult(aiTestResult: State<Result<String>?>): Result<String>? = aiTestResult.value

private fun readIsTestingConnection(isTestingConnection: State<Boolean>): Boolean = isTestingConnection.value

private fun readLiveModelsByProvider(liveModelsByProvider: State<Map<AiProvider, List<AiModel>>>): Map<AiProvider, List<AiModel>> =
    liveModelsByProvider.value

private fun readIsFetchingModels(isFetchingModels: State<Boolean>): Boolean = isFetchingModels.value

private fun readModelFetchStatus(modelFetchStatus: State<String?>): String? = modelFetchStatus.value

private fun readActiveProjectRepoMeta(activeProjectRepoMeta: State<ProjectRepoMetadata?>): ProjectRepoMetadata? =
    activeProjectRepoMeta.value

private fun readPendingFilesToOpen(pendingFilesToOpen: State<List<String>>): List<String> = pendingFilesToOpen.value

private fun readSelectedOutputProjectId(selectedOutputProjectId: State<String?>): String? = selectedOutputProjectId.value

private fun readOutputProfile(outputProfile: State<ProjectExecutionProfile?>): ProjectExecutionProfile? =
    outputProfile.value

private fun readDeviceToolchain(deviceToolchain: State<DeviceToolchainInfo?>): DeviceToolchainInfo? =
    deviceToolchain.value

private fun readOutputLogs(outputLogs: State<List<OutputLogEntry>>): List<OutputLogEntry> = outputLogs.value

private fun readOutputWorkingDir(outputWorkingDir: State<String?>): String? = outputWorkingDir.value

private fun readIsOutputRunning(isOutputRunning: State<Boolean>): Boolean = isOutputRunning.value

private fun readBuiltApkFile(builtApkFile: State<File?>): File? = builtApkFile.value

private fun readOutputCommandHistory(outputCommandHistory: State<List<String>>): List<String> = outputCommandHistory.value

private fun readWebPreviewFile(webPreviewFile: State<File?>): File? = webPreviewFile.value

private fun readOutputProjectRepoMeta(outputProjectRepoMeta: State<ProjectRepoMetadata?>): ProjectRepoMetadata? =
    outputProjectRepoMeta.value

private fun readOutputAiMessages(outputAiMessages: State<List<AiMessage>>): List<AiMessage> = outputAiMessages.value

private fun readIsOutputAiGenerating(isOutputAiGenerating: State<Boolean>): Boolean = isOutputAiGenerating.value

private fun readActiveRecommendation(activeRecommendation: State<OutputRecommendation?>): OutputRecommendation? =
    activeRecommendation.value

private fun readShowRecommendationPopup(showRecommendationPopup: State<Boolean>): Boolean = showRecommendationPopup.value

private fun readIsInstallingRecommendation(isInstallingRecommendation: State<Boolean>): Boolean = isInstallingRecommendation.value

/**
 * Unlike onSwitchAiProviderAndModel, this forwards the custom endpoint id as a third argument. The
 * AI switcher uses it so a chosen custom endpoint travels with the provider and model.
 */
private fun switchProviderAndModel(
        viewModel: OpenCodexViewModel,
        provider: AiProvider,
        modelId: String?,
        customEpId: String?
) {
    viewModel.switchAiProviderAndModel(provider, modelId, customEpId)
}

private fun refreshProviderModels(
        viewModel: OpenCodexViewModel,
        provider: AiProvider
) {
    // This passes false as the second argument, the same value onRefreshModelsForProvider uses.
    viewModel.refreshModelsForProvider(provider, false)
}

/**
 * Reads the plain Int out of the shared MutableIntState that the bar measurement writes.
 */
private fun readMeasuredBottomNavHeightPx(measuredBottomNavHeightPx: MutableIntState): Int = measuredBottomNavHeightPx.intValue

private fun writeMeasuredBottomNavHeightPx(
        measuredBottomNavHeightPx: MutableIntState,
        value: Int
) {
    // Writing intValue invalidates OpenCodexApp, which reads this state to compute
    // bottomNavReservedPadding. A changed bar height therefore re-derives the padding on the next
    // recomposition.
    measuredBottomNavHeightPx.intValue = value
}

// Builds the main content box: the animated screen host and the optional bottom navigation bar.
@Composable
internal fun OpenCodexAppContent(
    viewModel: OpenCodexViewModel,
    currentScreen: State<Screen>,
    showBottomNavBar: Boolean,
    measuredBottomNavHeightPx: MutableIntState,
    context: Context,
    projects: State<List<Project>>,
    coroutineScope: CoroutineScope,
    darkTheme: State<Boolean>,
    availableRelease: State<GitHubRelease?>,
    isCloningRepo: State<Boolean>,
    cloneStatusMessage: State<String?>,
    postUpdateNotice: State<String?>,
    freeAiUnlockExpiryMs: State<Long>,
    activeFiles: State<List<FileItem>>,
    fontSizeSp: State<Float>,
    wordWrap: State<Boolean>,
    autoIndent: State<Boolean>,
    aiMessages: State<List<AiMessage>>,
    isAiGenerating: State<Boolean>,
    activeProjectRepoMeta: State<ProjectRepoMetadata?>,
    pendingFilesToOpen: State<List<String>>,
    selectedOutputProjectId: State<String?>,
    outputProfile: State<ProjectExecutionProfile?>,
    deviceToolchain: State<DeviceToolchainInfo?>,
    outputLogs: State<List<OutputLogEntry>>,
    outputWorkingDir: State<String?>,
    isOutputRunning: State<Boolean>,
    builtApkFile: State<File?>,
    outputCommandHistory: State<List<String>>,
    webPreviewFile: State<File?>,
    outputProjectRepoMeta: State<ProjectRepoMetadata?>,
    githubToken: State<String>,
    outputAiMessages: State<List<AiMessage>>,
    isOutputAiGenerating: State<Boolean>,
    activeRecommendation: State<OutputRecommendation?>,
    showRecommendationPopup: State<Boolean>,
    isInstallingRecommendation: State<Boolean>,
    aiProvider: State<String>,
    aiModel: State<String>,
    openRouterApiKey: State<String>,
    geminiApiKey: State<String>,
    openAiApiKey: State<String>,
    anthropicApiKey: State<String>,
    openRouterApiKeys: State<List<String>>,
    geminiApiKeys: State<List<String>>,
    openAiApiKeys: State<List<String>>,
    anthropicApiKeys: State<List<String>>,
    customAiUrl: State<String>,
    customAiKey: State<String>,
    customAiModel: State<String>,
    customAiEndpoints: State<List<CustomAiEndpoint>>,
    activeCustomAiId: State<String>,
    ollamaUrl: State<String>,
    ollamaModel: State<String>,
    aiTestResult: State<Result<String>?>,
    isTestingConnection: State<Boolean>,
    liveModelsByProvider: State<Map<AiProvider, List<AiModel>>>,
    isFetchingModels: State<Boolean>,
    modelFetchStatus: State<String?>,
    githubUsername: State<String>,
    gitHubUser: State<GitHubUser?>,
    gitSigningConfig: State<GitSigningConfig?>,
    updateRepo: State<String>,
    updateLandingUrl: State<String>,
    lastUpdateCheck: State<String?>,
    isCheckingUpdate: State<Boolean>,
    updateCheckStatus: State<String?>,
    snippets: State<List<CodeSnippet>>,
    bottomNavReservedPadding: Dp,
    activeAiDisplayLabel: String,
    aiSwitcherState: AiSwitcherState,
    isFreeAiProvider: Boolean,
) {
    // The Box stacks its children. The screen host fills the box, and the bar is drawn over its
    // bottom edge, which is why screens receive bottomNavReservedPadding instead of being laid out
    // above the bar.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Reading the screen here makes the Box content recompose when the route changes, giving
        // AnimatedContent its new target.
        val screen = readScreen(currentScreen)
        // During the fade, the outgoing and incoming screens are composed together. Each gets its
        // own targetScreen but the same State objects, so both read current values for the length
        // of the transition.
        AnimatedContent(
            targetState = screen,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "ScreenTransition",
        ) { targetScreen ->
            OpenCodexAppScreenContent(
                viewModel, context, projects, coroutineScope, darkTheme, bottomNavReservedPadding,
                activeAiDisplayLabel, aiSwitcherState, isFreeAiProvider, availableRelease,
                isCloningRepo, cloneStatusMessage, postUpdateNotice, freeAiUnlockExpiryMs,
                activeFiles, fontSizeSp, wordWrap, autoIndent, aiMessages, isAiGenerating,
                activeProjectRepoMeta, pendingFilesToOpen, selectedOutputProjectId, outputProfile,
                deviceToolchain, outputLogs, outputWorkingDir, isOutputRunning, builtApkFile,
                outputCommandHistory, webPreviewFile, outputProjectRepoMeta, githubToken,
                outputAiMessages, isOutputAiGenerating, activeRecommendation, showRecommendationPopup,
                isInstallingRecommendation, aiProvider, aiModel, openRouterApiKey, geminiApiKey,
                openAiApiKey, anthropicApiKey, openRouterApiKeys, geminiApiKeys, openAiApiKeys,
                anthropicApiKeys, customAiUrl, customAiKey, customAiModel, customAiEndpoints,
                activeCustomAiId, ollamaUrl, ollamaModel, aiTestResult, isTestingConnection,
                liveModelsByProvider, isFetchingModels, modelFetchStatus, githubUsername, gitHubUser,
                gitSigningConfig, updateRepo, updateLandingUrl, lastUpdateCheck, isCheckingUpdate,
                updateCheckStatus, snippets, targetScreen,
            )
        }
        // The flag is false in the editor and while the keyboard is up. When false, the bar leaves
        // composition entirely and the reserved padding computed above is 0.
        if (showBottomNavBar) {
            // onSizeChanged reports the full bar height including the navigation inset padding.
            // That height is stored for the padding calculation in OpenCodexApp.
            NavigationBar(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { onBottomNavSizeChanged(measuredBottomNavHeightPx, it) }
                    .testTag("bottom_navigation_bar"),
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp,
                windowInsets = WindowInsets.navigationBars,
            ) {
                // The bar content receives the screen State rather than a plain value, so it reads
                // the current route itself.
                NavigationBarContent(
                    viewModel = viewModel,
                    currentScreen = currentScreen,
                )
            }
        }
    }
}

// The top-level callbacks of the OpenCodexApp UI: each one forwards a user action to the
// view model, and the result callbacks show a toast with the outcome.

internal fun dismissPostUpdateNotice(viewModel: OpenCodexViewModel) {
    // Forwards the dismissal of the post-update notice to the view model with no feedback.
    viewModel.dismissPostUpdateNotice()
}

internal fun restorePreUpdateBackup(viewModel: OpenCodexViewModel, context: Context) {
    // The callback gets a Result. On success it reports the restored counts, and on failure it
    // shows the exception message, which may print as "null" when the exception has none.
    viewModel.restorePreUpdateBackup { result ->
        if (result.isSuccess) {
            val summary = result.getOrThrow()
            // Example: 2 projects and 3 keys give "Pre-update data restored (2 projects, 3
            // keys)!". With 0 keys, the key part is left out.
            val keysMsg = if (summary.apiKeysRestored > 0) ", ${summary.apiKeysRestored} keys" else ""
            Toast.makeText(
                context,
                "Pre-update data restored (${summary.projectsRestored} projects$keysMsg)!",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Restore failed: ${e?.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * The Editor route carries the Project object. The editor callbacks below take the root path from
 * it.
 */
internal fun openProjectEditor(viewModel: OpenCodexViewModel, project: Project) {
    viewModel.navigateTo(Screen.Editor(project))
}

internal fun createProjectFromTemplate(viewModel: OpenCodexViewModel, name: String, template: String) {
    // The template name is passed through as given. openFirstProjectOrScratchpad uses the template
    // "default".
    viewModel.createProject(name, template)
}

internal fun importSafFolder(viewModel: OpenCodexViewModel, context: Context, treeUri: Uri) {
    // The success toast reports the project name and fileCount from the Result. Failure uses a
    // long toast with the error message.
    viewModel.importSafFolder(treeUri) { result ->
        if (result.isSuccess) {
            val project = result.getOrThrow()
            Toast.makeText(
                context,
                "Imported folder '${project.name}' (${project.fileCount} files)",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Import folder failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun importSafFiles(viewModel: OpenCodexViewModel, context: Context, uris: List<Uri>) {
    viewModel.importSafFiles(uris) { result ->
        if (result.isSuccess) {
            // The Result holds a pair. Its first element is ignored, and the toast counts the
            // files in the second.
            val (_, files) = result.getOrThrow()
            Toast.makeText(context, "Imported ${files.size} file(s)", Toast.LENGTH_SHORT).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Import files failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun cloneGitHubRepository(
    viewModel: OpenCodexViewModel,
    context: Context,
    repoUrl: String,
    branch: String?,
    name: String?,
    token: String?
) {
    // A null branch, name or token is passed through unchanged. Only success or failure reaches
    // this callback, and each shows a toast.
    viewModel.cloneGitHubRepository(repoUrl, branch, name, token) { result ->
        if (result.isSuccess) {
            Toast.makeText(context, "Repository cloned successfully!", Toast.LENGTH_SHORT).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Clone error: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun deleteProject(viewModel: OpenCodexViewModel, name: String) {
    viewModel.deleteProject(name)
}

internal fun dismissReleaseUpdate(viewModel: OpenCodexViewModel) {
    viewModel.dismissReleaseUpdate()
}

internal fun prepareUpdateDownload(viewModel: OpenCodexViewModel, context: Context, downloadUrl: String) {
    // The context goes to the view model along with the download URL. Nothing here reports the
    // outcome.
    viewModel.prepareUpdateDownload(downloadUrl, context)
}

internal fun exportWorkspaceBackup(viewModel: OpenCodexViewModel, context: Context) {
    viewModel.exportWorkspaceBackup { result ->
        if (result.isSuccess) {
            val file = result.getOrThrow()
            // On success, the backup file is turned into a share intent by the view model's backup
            // manager. It is wrapped in a chooser so the user picks where to save or send it.
            val shareIntent = viewModel.workspaceBackupManager.createShareIntent(file)
            context.startActivity(Intent.createChooser(shareIntent, "Save or Share Workspace Backup"))
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Export error: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun exportWorkspaceBackupToUri(viewModel: OpenCodexViewModel, context: Context, uri: Uri) {
    // Writes the backup to a location the user already chose. Only a toast reports the result.
    viewModel.exportWorkspaceBackupToUri(uri) { result ->
        if (result.isSuccess) {
            Toast.makeText(
                context,
                "Backup saved to selected location (projects, API keys, GitHub & settings)!",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Save failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun restoreWorkspaceBackup(viewModel: OpenCodexViewModel, context: Context, inputStream: InputStream) {
    viewModel.restoreWorkspaceBackup(inputStream) { result ->
        if (result.isSuccess) {
            val summary = result.getOrThrow()
            // Optional parts are appended only when present. For example, 4 keys, no custom APIs,
            // a free pass and GitHub give ", 4 API keys, Free AI pass + GitHub".
            val extra = buildString {
                if (summary.apiKeysRestored > 0) {
                    append(", ${summary.apiKeysRestored} API keys")
                }
                if (summary.customEndpointsRestored > 0) {
                    append(", ${summary.customEndpointsRestored} custom APIs")
                }
                if (summary.freeAiUnlockRestored) {
                    append(", Free AI pass")
                }
                if (summary.githubRestored) {
                    append(" + GitHub")
                }
            }
            // The final text reads like "Revived 3 projects, 5 snippets, 4 API keys (date)", with
            // the backup date taken from the summary.
            Toast.makeText(
                context,
                "Revived ${summary.projectsRestored} projects, ${summary.snippetsRestored} snippets$extra (${summary.backupDate})",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Restore failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun openSettings(viewModel: OpenCodexViewModel) {
    // Navigates to the Settings route. The bottom bar stays visible there because only the editor
    // hides it.
    viewModel.navigateTo(Screen.Settings)
}

// Opens the first project in the editor, or creates a scratchpad project when none exist.
internal fun openFirstProjectOrScratchpad(viewModel: OpenCodexViewModel, projects: State<List<Project>>) {
    // The project is the first one in the list's current order. The value is read at click time,
    // not when the callback was created.
    if (projects.value.isNotEmpty()) {
        viewModel.navigateTo(Screen.Editor(projects.value.first()))
    } else {
        // With no projects, this only asks for a project to be created. It does not navigate by
        // itself.
        viewModel.createProject("Scratchpad", "default")
    }
}

internal fun toggleDarkTheme(
    coroutineScope: CoroutineScope,
    viewModel: OpenCodexViewModel,
    darkTheme: State<Boolean>
) {
    // The new value is the negation of the state as read when the button is pressed. The write
    // runs in a coroutine on the composition scope.
    coroutineScope.launch {
        viewModel.preferencesManager.setDarkTheme(!darkTheme.value)
    }
}

internal fun grantFreeAi24HourUnlockOff(viewModel: OpenCodexViewModel) {
    // Passes false in the argument position that onGrantFreeAi24HourUnlock fills from its
    // switchToFree flag.
    viewModel.grantFreeAi24HourUnlock(false)
}

internal fun switchToFreeAiProvider(viewModel: OpenCodexViewModel) {
    // Switches directly to the free provider through the view model.
    viewModel.switchToFreeAiProvider()
}

internal fun saveFile(viewModel: OpenCodexViewModel, path: String, content: String) {
    // Saves content to the given path. Unlike the file-tree calls below, it does not need the
    // editor's project root.
    viewModel.saveFile(path, content)
}

internal fun createFile(viewModel: OpenCodexViewModel, screen: Screen, parentPath: String, fileName: String) {
    // The cast throws ClassCastException unless the screen is Screen.Editor. This and the other
    // editor callbacks must only be called while the editor is the current screen.
    viewModel.createFile(parentPath, fileName, (screen as Screen.Editor).project.rootPath)
}

internal fun createFolder(viewModel: OpenCodexViewModel, screen: Screen, parentPath: String, folderName: String) {
    // Works like createFile, passing the parent path, the new name and the editor project's root.
    viewModel.createFolder(parentPath, folderName, (screen as Screen.Editor).project.rootPath)
}

internal fun renameItem(viewModel: OpenCodexViewModel, screen: Screen, path: String, newName: String) {
    // The project root is passed with the item path and the new name, as for the other tree edits.
    viewModel.renameItem(path, newName, (screen as Screen.Editor).project.rootPath)
}

internal fun deleteItem(viewModel: OpenCodexViewModel, screen: Screen, path: String) {
    // Deletes the item at the given path within the editor project, using the same Screen.Editor
    // cast as createFile.
    viewModel.deleteItem(path, (screen as Screen.Editor).project.rootPath)
}

internal fun loadProjectFiles(viewModel: OpenCodexViewModel, screen: Screen, expandedPaths: Set<String>) {
    // The set of expanded paths is handed along with the root, so the reload can rebuild the tree
    // for those folders.
    viewModel.loadProjectFiles((screen as Screen.Editor).project.rootPath, expandedPaths)
}

internal fun updateEditorFontSize(viewModel: OpenCodexViewModel, newSize: Float) {
    // The new size is forwarded as a Float with no change or clamping here.
    viewModel.updateEditorFontSize(newSize)
}

internal fun importSafFilesToProject(
    viewModel: OpenCodexViewModel,
    screen: Screen,
    context: Context,
    parentDirPath: String,
    uris: List<Uri>,
    onImported: (List<File>) -> Unit
) {
    // This import targets a given folder of the editor project. onImported runs only on success,
    // after the toast, and receives the imported files from the second element of the Result's
    // pair.
    viewModel.importSafFiles(uris, parentDirPath, (screen as Screen.Editor).project) { result ->
        if (result.isSuccess) {
            val importedFiles = result.getOrThrow().second
            Toast.makeText(context, "Imported ${importedFiles.size} file(s)", Toast.LENGTH_SHORT).show()
            onImported(importedFiles)
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Import failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun consumePendingFilesToOpen(viewModel: OpenCodexViewModel) {
    // Tells the view model that the pending file list has been handled.
    viewModel.consumePendingFilesToOpen()
}

internal fun sendAiMessage(
    viewModel: OpenCodexViewModel,
    screen: Screen,
    prompt: String,
    fileName: String?,
    lang: String?,
    content: String?,
    sel: String?,
    repoScope: Boolean
) {
    // Every editor context value, which may be null when absent, is passed through with the
    // repo-scope flag. The project root is appended as the final argument.
    viewModel.sendAiMessage(prompt, fileName, lang, content, sel, repoScope, (screen as Screen.Editor).project.rootPath)
}

internal fun applyAiFileChange(
    viewModel: OpenCodexViewModel,
    screen: Screen,
    context: Context,
    filePath: String,
    code: String,
    inMemoryContent: String?,
    onResult: (PatchApplyResult) -> Unit
) {
    // The view model's patch result goes to onPatchApplied together with the context and the
    // caller's onResult callback.
    viewModel.applyAiFileChange(
        filePath,
        code,
        (screen as Screen.Editor).project.rootPath,
        inMemoryContent
    ) { patchResult -> onPatchApplied(context, onResult, patchResult) }
}

// Callback handlers for the OpenCodex app screen. Each one forwards a UI event to the view model,
// launching coroutines where needed and showing toast messages for sign-in, backup and restore results.
internal fun onAddProviderApiKeys(
    viewModel: OpenCodexViewModel,
    prov: AiProvider,
    raw: String
) {
    // The raw text is forwarded without splitting or trimming here.
    viewModel.addProviderApiKeys(prov, raw)
}

internal fun onRemoveProviderApiKey(
    viewModel: OpenCodexViewModel,
    prov: AiProvider,
    key: String
) {
    // Removes one stored key of the given provider.
    viewModel.removeProviderApiKey(prov, key)
}

internal fun CoroutineScope.onCustomAiSettingsSaved(
    viewModel: OpenCodexViewModel,
    url: String,
    key: String,
    model: String
) {
    // The function is an extension on the caller's CoroutineScope. It returns at once, and the
    // config is saved inside the launched coroutine, which is cancelled along with that scope.
    launch {
        saveCustomAiConfig(viewModel, url, key, model)
    }
}

internal fun onSaveCustomAiEndpoint(
    viewModel: OpenCodexViewModel,
    ep: CustomAiEndpoint,
    setActive: Boolean
) {
    // The setActive flag decides whether the saved endpoint also becomes the active one.
    viewModel.saveCustomAiEndpoint(ep, setActive)
}

internal fun onDeleteCustomAiEndpoint(
    viewModel: OpenCodexViewModel,
    id: String
) {
    // Removes the custom endpoint with this id. If it was the active one, the label and model-id
    // fallbacks in OpenCodexApp then move to the first remaining endpoint.
    viewModel.deleteCustomAiEndpoint(id)
}

internal fun onSelectCustomAiEndpoint(
    viewModel: OpenCodexViewModel,
    id: String
) {
    // Selecting changes activeCustomAiId, which drives activeCustomEndpoint in OpenCodexApp.
    viewModel.selectCustomAiEndpoint(id)
}

internal fun onTestCustomAiEndpoint(
    viewModel: OpenCodexViewModel,
    ep: CustomAiEndpoint
) {
    // Tests a whole endpoint object, so unsaved edits can be tried before they are saved.
    viewModel.testCustomAiEndpoint(ep)
}

internal fun onGrantFreeAi24HourUnlock(
    viewModel: OpenCodexViewModel,
    switchToFree: Boolean
) {
    // The caller's flag is forwarded as given. Compare grantFreeAi24HourUnlockOff, which always
    // passes false.
    viewModel.grantFreeAi24HourUnlock(switchToFree)
}

internal fun onTestAiConnection(
    viewModel: OpenCodexViewModel,
    prov: AiProvider,
    key: String,
    url: String?,
    model: String?
) {
    // The URL and model may be null for providers that do not use them. The key is always a
    // String.
    viewModel.testAiConnection(prov, key, url, model)
}

internal fun onRefreshModelsForProvider(
    viewModel: OpenCodexViewModel,
    prov: AiProvider
) {
    // Passes false as the second argument, just as refreshProviderModels does.
    viewModel.refreshModelsForProvider(prov, false)
}

internal fun onSwitchAiProviderAndModel(
    viewModel: OpenCodexViewModel,
    prov: AiProvider,
    modelId: String?
) {
    // This form passes no custom endpoint id, unlike switchProviderAndModel.
    viewModel.switchAiProviderAndModel(prov, modelId)
}

internal fun onSignInGitHub(
    viewModel: OpenCodexViewModel,
    context: Context,
    token: String
) {
    // The Result holds the signed-in user on success, and the toast shows their login. On failure,
    // the exception message is shown in a long toast.
    viewModel.signInGitHub(token) { result ->
        result.onSuccess { user ->
            Toast.makeText(context, "Signed in as @${user.login}", Toast.LENGTH_SHORT).show()
        }.onFailure { e ->
            Toast.makeText(context, "Sign-in failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun onSignOutGitHub(
    viewModel: OpenCodexViewModel,
    context: Context
) {
    viewModel.signOutGitHub()
    // The toast is shown right after the call, without waiting for any confirmation from the view
    // model.
    Toast.makeText(context, "Signed out of GitHub", Toast.LENGTH_SHORT).show()
}

internal fun onUpdateGitSigning(
    viewModel: OpenCodexViewModel,
    context: Context,
    enabled: Boolean,
    authorName: String,
    authorEmail: String,
    signingKeyId: String
) {
    viewModel.updateGitSigning(enabled, authorName, authorEmail, signingKeyId)
    // This toast also appears immediately after the call, whatever the outcome of saving.
    Toast.makeText(context, "Git signing configuration saved", Toast.LENGTH_SHORT).show()
}

internal fun onCheckForUpdates(viewModel: OpenCodexViewModel) {
    // Passes false as the single argument of the update check.
    viewModel.checkForUpdates(false)
}

internal fun onPrepareUpdateDownload(
    viewModel: OpenCodexViewModel,
    context: Context,
    url: String
) {
    viewModel.prepareUpdateDownload(url, context)
}

internal fun onExportWorkspaceBackup(
    viewModel: OpenCodexViewModel,
    context: Context
) {
    // Follows the same success and failure path as exportWorkspaceBackup: a share chooser for the
    // file, or a long toast with the error.
    viewModel.exportWorkspaceBackup { result ->
        if (result.isSuccess) {
            val file = result.getOrThrow()
            val intent = viewModel.workspaceBackupManager.createShareIntent(file)
            context.startActivity(Intent.createChooser(intent, "Save or Share Workspace Backup"))
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Export error: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun onExportWorkspaceBackupToUri(
    viewModel: OpenCodexViewModel,
    context: Context,
    uri: Uri
) {
    viewModel.exportWorkspaceBackupToUri(uri) { result ->
        if (result.isSuccess) {
            // Only the toast text differs from exportWorkspaceBackupToUri.
            Toast.makeText(
                context,
                "Full backup saved (all API keys, GitHub & workspaces)!",
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Save failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}

internal fun onRestoreWorkspaceBackup(
    viewModel: OpenCodexViewModel,
    context: Context,
    inputStream: InputStream
) {
    // Builds the same summary text as restoreWorkspaceBackup: extras appear only for non-zero
    // counts or set flags, and the GitHub part is joined with " + ".
    viewModel.restoreWorkspaceBackup(inputStream) { result ->
        if (result.isSuccess) {
            val summary = result.getOrThrow()
            val otherRestored = buildString {
                if (summary.apiKeysRestored > 0) append(", ${summary.apiKeysRestored} API keys")
                if (summary.customEndpointsRestored > 0) append(", ${summary.customEndpointsRestored} custom APIs")
                if (summary.freeAiUnlockRestored) append(", Free AI pass")
                if (summary.githubRestored) append(" + GitHub")
            }
            Toast.makeText(
                context,
                "Revived ${summary.projectsRestored} projects, ${summary.snippetsRestored} snippets$otherRestored (${summary.backupDate})",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val e = result.exceptionOrNull()
            Toast.makeText(context, "Restore failed: ${e?.message}", Toast.LENGTH_LONG).show()
        }
    }
}
