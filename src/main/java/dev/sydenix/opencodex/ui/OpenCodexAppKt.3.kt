package dev.sydenix.opencodex.ui

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import kotlinx.coroutines.CoroutineScope

// Builds the main content box: the animated screen host and the optional bottom navigation bar.
@Composable
internal fun openCodexAppContent(
    viewModel: OpenCodexViewModel,
    currentScreen: State<Screen>,
    showBottomNavBar: Boolean,
    measuredBottomNavHeightPx: MutableIntState,
    context: Context,
    projects: State<Any?>,
    coroutineScope: CoroutineScope,
    darkTheme: State<Any?>,
    availableRelease: State<Any?>,
    isCloningRepo: State<Any?>,
    cloneStatusMessage: State<Any?>,
    postUpdateNotice: State<Any?>,
    freeAiUnlockExpiryMs: State<Any?>,
    activeFiles: State<Any?>,
    fontSizeSp: State<Any?>,
    wordWrap: State<Any?>,
    autoIndent: State<Any?>,
    aiMessages: State<Any?>,
    isAiGenerating: State<Any?>,
    activeProjectRepoMeta: State<Any?>,
    pendingFilesToOpen: State<Any?>,
    selectedOutputProjectId: State<Any?>,
    outputProfile: State<Any?>,
    deviceToolchain: State<Any?>,
    outputLogs: State<Any?>,
    outputWorkingDir: State<Any?>,
    isOutputRunning: State<Any?>,
    builtApkFile: State<Any?>,
    outputCommandHistory: State<Any?>,
    webPreviewFile: State<Any?>,
    outputProjectRepoMeta: State<Any?>,
    githubToken: State<Any?>,
    outputAiMessages: State<Any?>,
    isOutputAiGenerating: State<Any?>,
    activeRecommendation: State<Any?>,
    showRecommendationPopup: State<Any?>,
    isInstallingRecommendation: State<Any?>,
    aiProvider: State<Any?>,
    aiModel: State<Any?>,
    openRouterApiKey: State<Any?>,
    geminiApiKey: State<Any?>,
    openAiApiKey: State<Any?>,
    anthropicApiKey: State<Any?>,
    openRouterApiKeys: State<Any?>,
    geminiApiKeys: State<Any?>,
    openAiApiKeys: State<Any?>,
    anthropicApiKeys: State<Any?>,
    customAiUrl: State<Any?>,
    customAiKey: State<Any?>,
    customAiModel: State<Any?>,
    customAiEndpoints: State<Any?>,
    activeCustomAiId: State<Any?>,
    ollamaUrl: State<Any?>,
    ollamaModel: State<Any?>,
    aiTestResult: State<Any?>,
    isTestingConnection: State<Any?>,
    liveModelsByProvider: State<Any?>,
    isFetchingModels: State<Any?>,
    modelFetchStatus: State<Any?>,
    githubUsername: State<Any?>,
    gitHubUser: State<Any?>,
    gitSigningConfig: State<Any?>,
    updateRepo: State<Any?>,
    updateLandingUrl: State<Any?>,
    lastUpdateCheck: State<Any?>,
    isCheckingUpdate: State<Any?>,
    updateCheckStatus: State<Any?>,
    snippets: State<Any?>,
    bottomNavReservedPadding: Dp,
    activeAiDisplayLabel: String,
    aiSwitcherState: AiSwitcherState,
    isFreeAiProvider: Boolean,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Reading currentScreen here means a screen change recomposes this Box and gives
        // AnimatedContent its new target.
        val screen = screenFromState(currentScreen)
        // Each new Screen value starts a fade where the old and new screens cross-fade together.
        // The lambda must render from targetScreen rather than the outer screen, because both
        // contents stay composed during the fade and each must keep its own screen.
        AnimatedContent(
            targetState = screen,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "ScreenTransition",
        ) { targetScreen ->
            screenContent(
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
                updateCheckStatus, snippets, this, targetScreen,
            )
        }
        // While the bar is hidden, nothing here writes measuredBottomNavHeightPx, so it keeps
        // whatever value was last reported.
        if (showBottomNavBar) {
            // Box stacks its children, so this bar is drawn over the bottom of the screen content
            // instead of pushing it up. That is why screens get bottomNavReservedPadding to keep
            // their last rows visible.
            NavigationBar(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { onBottomNavSizeChanged(measuredBottomNavHeightPx, it) }
                    .testTag("bottom_navigation_bar"),
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp,
                windowInsets = WindowInsets.navigationBars,
            ) {
                // The NavigationBar's RowScope is passed on so the items can use row-only
                // modifiers such as weight.
                bottomNavContent(
                    viewModel = viewModel,
                    currentScreen = currentScreen,
                    rowScope = this,
                )
            }
        }
    }
}
