package dev.sydenix.opencodex.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import dev.sydenix.opencodex.core.runner.DeviceToolchainInfo
import dev.sydenix.opencodex.core.runner.OutputLogEntry
import dev.sydenix.opencodex.core.runner.OutputRecommendation
import dev.sydenix.opencodex.core.runner.ProjectExecutionProfile
import dev.sydenix.opencodex.core.updater.GitHubRelease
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
import java.io.File

// Small readers that unwrap Compose state values for the app screen, plus two
// callbacks that forward provider and model choices to the view model.
private fun readScreen(currentScreen: State<Screen>): Screen = currentScreen.value

/**
 * Each reader only returns .value, but the read happens in the calling composable, so Compose
 * records it there and that scope recomposes when the state changes. Called outside composition,
 * it yields a one-time snapshot with no subscription.
 */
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

/**
 * Returns the stored expiry as a raw Long of milliseconds; no comparison with the current time
 * happens here.
 */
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

/**
 * Nullable: callers must handle the case where no user is held.
 */
private fun readGitHubUser(gitHubUser: State<GitHubUser?>): GitHubUser? = gitHubUser.value

private fun readGitSigningConfig(gitSigningConfig: State<GitSigningConfig>): GitSigningConfig = gitSigningConfig.value

/**
 * Nullable: callers must handle the case where no release is held.
 */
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

/**
 * The state holds three cases: null, a successful Result and a failed Result. Callers must check
 * for null before reading success or failure.
 */
private fun readAiTestResult(aiTestResult: State<Result<String>?>): Result<String>? = aiTestResult.value

private fun readIsTestingConnection(isTestingConnection: State<Boolean>): Boolean = isTestingConnection.value

/**
 * Map.get returns null for a provider with no entry, so lookups on this map need a fallback such
 * as an empty list.
 */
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

private fun switchProviderAndModel(
        viewModel: OpenCodexViewModel,
        provider: AiProvider,
        modelId: String?,
        customEpId: String?
) {
    // Forwards modelId and customEpId unchanged, including null, so their meaning when absent is
    // decided by switchAiProviderAndModel.
    viewModel.switchAiProviderAndModel(provider, modelId, customEpId)
}

private fun refreshProviderModels(
        viewModel: OpenCodexViewModel,
        provider: AiProvider
) {
    // Always passes false as the second argument to refreshModelsForProvider; a caller that needs
    // the other mode has to call the view model directly.
    viewModel.refreshModelsForProvider(provider, false)
}

/**
 * Reads intValue, which holds a primitive Int without boxing; a read during composition subscribes
 * the calling scope to later changes of the measured height.
 */
private fun readMeasuredBottomNavHeightPx(measuredBottomNavHeightPx: MutableIntState): Int = measuredBottomNavHeightPx.intValue

/**
 * Writing a different value schedules recomposition of every scope that read the height through
 * the reader above, so the write belongs in a measurement callback rather than in those readers'
 * own composition.
 */
private fun writeMeasuredBottomNavHeightPx(
        measuredBottomNavHeightPx: MutableIntState,
        value: Int
) {
    measuredBottomNavHeightPx.intValue = value
}
