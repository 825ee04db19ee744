package dev.sydenix.opencodex.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.core.storage.dataStore
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.ui.StandIns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    private val standIns = StandIns()
    // Effects run on the main looper, as in the app: the settings screen shows toasts after its suspending saves.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private val server get() = standIns.server!!

    @Before
    fun openSettings() = compose.onNodeWithTag("nav_settings_tab").performClick().let { }

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))
    private fun node(tag: String): SemanticsNodeInteraction =
        compose.onNodeWithTag("settings_screen").performScrollToNode(hasTestTag(tag)).let { compose.onNodeWithTag(tag) }
    // Clicks through the semantics action: a control scrolled just into view can sit under the bottom bar.
    private fun click(tag: String) = node(tag).performSemanticsAction(SemanticsActions.OnClick).let { compose.waitForIdle() }
    private fun save(tag: String, text: String) = node(tag).performTextReplacement(text).let { click("${tag}_save") }
    private fun type(tag: String, text: String) = node(tag).performTextReplacement(text)
    private fun clickText(text: String) = compose.onNodeWithTag("settings_screen").performScrollToNode(hasText(text))
        .let { compose.onNode(hasText(text)).performSemanticsAction(SemanticsActions.OnClick) }.let { compose.waitForIdle() }
    private fun chooseProvider(p: AiProvider) = clickText(p.displayName).also { compose.waitUntil(10_000) { stored { aiProviderFlow } == p.id } }
    /** Waits for the outcome of a connection test or model fetch, shown at the top of the AI section. */
    private fun aiResult(text: String) = node("settings_test_connection").let { waitForText(text) }
    /** Reads a setting back through a new PreferencesManager (and so a new KeystoreHelper), as after a restart. */
    private fun <T> stored(read: PreferencesManager.() -> Flow<T>): T = runBlocking { PreferencesManager(compose.activity).read().first() }

    @Test
    fun editorPreferencesAreKeptAfterTheActivityIsRecreated() {
        val before = listOf(stored { darkThemeFlow }, stored { wordWrapFlow }, stored { autoIndentFlow })
        val size = stored { editorFontSizeFlow }.toInt()
        val switches = listOf("settings_dark_theme", "settings_word_wrap", "settings_auto_indent")
        switches.forEach(::click)
        click("settings_font_larger")
        waitForText("Font size: ${size + 1} sp")
        compose.activityRule.scenario.recreate()
        switches.zip(before).forEach { (tag, was) -> if (was) node(tag).assertIsOff() else node(tag).assertIsOn() }
        waitForText("Font size: ${size + 1} sp")
        assertEquals(before.map { !it }, listOf(stored { darkThemeFlow }, stored { wordWrapFlow }, stored { autoIndentFlow }))
    }

    @Test
    fun providerModelAndKeysAreStoredEncryptedAndAnEmptyKeyIsNotAdded() {
        chooseProvider(AiProvider.ANTHROPIC)
        save("settings_ai_model", "claude-test")
        type("settings_add_keys_ANTHROPIC", " , ")
        click("settings_add_keys_button_ANTHROPIC")
        type("settings_add_keys_ANTHROPIC", "sk-ant-1111")
        click("settings_add_keys_button_ANTHROPIC")
        waitFor(hasTestTag("settings_remove_key_1111"))
        type("settings_add_keys_ANTHROPIC", "sk-ant-2222")
        click("settings_add_keys_button_ANTHROPIC")
        waitFor(hasTestTag("settings_remove_key_2222"))
        click("settings_remove_key_1111")
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("settings_remove_key_1111")).fetchSemanticsNodes().isEmpty() }
        compose.activityRule.scenario.recreate()
        node("settings_remove_key_2222")
        assertEquals(listOf("sk-ant-2222"), stored { anthropicApiKeysFlow })
        assertEquals("ANTHROPIC" to "claude-test", stored { aiProviderFlow } to stored { aiModelFlow })
        val raw = runBlocking { compose.activity.dataStore.data.first()[PreferencesManager.KEY_ANTHROPIC_KEYS] }
        assertFalse(raw!!.contains("sk-ant-2222"))
    }

    @Test
    fun aConnectionTestFailsWithARefusedKeyAndPassesWithAGoodOneThenFetchedModelsAreUsed() {
        server.addKey("openai", "sk-good-0001")
        server.addModels("openai", "gpt-stand-in", "gpt-other")
        chooseProvider(AiProvider.OPENAI)
        save("settings_ai_model", "gpt-stand-in")
        save("settings_key_OPENAI", "sk-bad-0002")
        waitFor(hasTestTag("settings_remove_key_0002"))
        click("settings_test_connection")
        aiResult("Failed: HTTP 401")
        save("settings_key_OPENAI", "sk-good-0001")
        waitFor(hasTestTag("settings_remove_key_0001"))
        click("settings_test_connection")
        aiResult("connected: hello")
        click("settings_fetch_models")
        aiResult("gpt-other")
        clickText("gpt-other")
        compose.waitUntil(10_000) { stored { aiModelFlow } == "gpt-other" }
    }

    @Test
    fun customEndpointsAreAddedByHandAndFromCurlSelectedTestedEditedAndDeleted() {
        val url = "${server.httpUrl}/custom/v1/chat/completions"
        type("endpoint_curl", "curl -H 'Authorization: Bearer x'")
        click("endpoint_curl_add")
        assertEquals("cURL not understood: No http:// or https:// URL found in cURL command.", ShadowToast.getTextOfLatestToast())
        type("endpoint_name", "ByHand")
        type("endpoint_url", url)
        type("endpoint_model", "m-hand")
        click("endpoint_save")
        waitFor(hasTestTag("endpoint_test_ByHand"))
        type("endpoint_curl", "curl $url -H 'Content-Type: application/json' -d '{\"model\":\"m-curl\",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}'")
        click("endpoint_curl_add")
        compose.waitUntil(10_000) { stored { customAiEndpointsFlow }.size == 2 }
        clickText("ByHand")
        compose.waitUntil(10_000) { stored { activeCustomAiIdFlow } == stored { customAiEndpointsFlow }.first { it.name == "ByHand" }.id }
        click("endpoint_test_ByHand")
        aiResult("ByHand [POST] connected!")
        click("endpoint_edit_ByHand")
        type("endpoint_name", "Edited")
        click("endpoint_save")
        waitFor(hasTestTag("endpoint_test_Edited"))
        compose.onNode(hasContentDescription("Delete endpoint Edited")).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { stored { customAiEndpointsFlow }.none { it.name == "Edited" } }
    }

    @Test
    fun theOllamaUrlIsSetToTheStandInAndAChatGoesThroughIt() {
        server.addModels("ollama", "llama-stand-in")
        save("settings_ollama_url", server.httpUrl)
        save("settings_ollama_model", "llama-stand-in")
        chooseProvider(AiProvider.OLLAMA)
        save("settings_ai_model", "llama-stand-in")
        compose.waitUntil(10_000) { stored { aiModelFlow } == "llama-stand-in" }
        click("settings_test_connection")
        aiResult("Ollama (Local / LAN) connected: hello")
        assertEquals(server.httpUrl, stored { ollamaUrlFlow })
    }

    @Test
    fun gitHubSignInShowsTheProfileSigningIsSavedAndSignOutClearsIt() {
        server.addUser("ghp_standin", "octo", "Octo Cat", "octo@example.com")
        type("settings_github_token", "ghp_standin")
        click("settings_github_sign_in")
        waitForText("Signed in as @octo")
        compose.waitUntil(10_000) { stored { gitAuthorNameFlow }.isNotBlank() } // sign-in fills in a blank author name
        compose.waitForIdle()
        click("settings_signing_enabled")
        type("settings_signing_name", "Octo Signer")
        type("settings_signing_email", "octo@example.com")
        type("settings_signing_key", "KEY1")
        click("settings_signing_save")
        compose.waitUntil(10_000) { stored { gitSigningKeyIdFlow } == "KEY1" }
        assertEquals("Octo Signer", stored { gitAuthorNameFlow })
        click("settings_github_sign_out")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Signed in as @octo")).fetchSemanticsNodes().isEmpty() }
        assertEquals("", stored { githubTokenFlow })
    }

    @Test
    fun updateSettingsAreStoredAndAManualCheckReportsANewerReleaseOrTheLatest() {
        save("settings_update_repo", "sydenix/opencodex")
        save("settings_landing_url", "${server.httpUrl}/update")
        val auto = stored { autoCheckUpdatesFlow }
        click("settings_auto_check_updates")
        compose.waitUntil(10_000) { stored { autoCheckUpdatesFlow } == !auto }
        assertEquals("sydenix/opencodex" to "${server.httpUrl}/update", stored { updateRepoFlow } to stored { updateLandingUrlFlow })
        server.addRelease("sydenix/opencodex", "v9.0.0")
        click("settings_check_updates")
        waitForText("New version available on landing page: v9.0.0")
        waitForText("Last check: ")
        server.addRelease("sydenix/opencodex", "v1.0.2")
        click("settings_check_updates")
        waitForText("You are running the latest version")
    }
}
