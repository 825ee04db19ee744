package dev.sydenix.opencodex.ui.assistant

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiAssistantSheetTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun watchingAnAdThatNeverFillsGrantsNoFreePass() {
        var grants = 0
        rule.setContent {
            AiAssistantSheet(
                messages = emptyList(), isGenerating = false, activeFileName = null, activeFileLanguage = null,
                hasSelection = false, activeModelName = "m", isFreeProvider = false, freeUnlockExpiryMs = 0L,
                aiSwitcherState = AiSwitcherState(), onGrantFreeUnlock = { grants++ }, onSwitchToFree = {},
                onSendMessage = { _, _ -> }, onCancelGeneration = {}, onClearChat = {}, onInsertCode = {},
                onApplyCode = { _, _, _ -> }, onPushToGitHub = { _, _ -> }, onPushAllToGitHub = {}, onClose = {}
            )
        }
        rule.onNodeWithTag("ai_watch_ad_button").performClick()
        rule.onNodeWithText("Video ad is still loading", substring = true).assertExists()
        assertEquals(0, grants)
    }
}
