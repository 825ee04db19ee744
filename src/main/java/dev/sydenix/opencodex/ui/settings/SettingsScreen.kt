/*
 * Builds a single scrolling settings list that the caller fully drives: each current value arrives
 * as a parameter and each change leaves through a callback, so nothing is stored here. Most text
 * inputs keep a local draft in remember, keyed on the incoming value. The draft goes to the caller
 * only when a Save, Add or Sign in button is pressed, and it resets when the caller passes a new
 * value. The private helpers below build the repeated pieces: titles, switch rows, save fields,
 * per-provider key lists and the custom endpoint editor. Backup save and restore use
 * document-picker launchers that hand the caller a Uri or an InputStream.
 */
package dev.sydenix.opencodex.ui.settings

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentRed
import dev.sydenix.opencodex.core.ads.AdMobManager
import dev.sydenix.opencodex.core.updater.GitHubRelease
import dev.sydenix.opencodex.data.ai.CurlCommandParser
import dev.sydenix.opencodex.data.github.GitHubUser
import dev.sydenix.opencodex.data.github.GitSigningConfig
import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider
import dev.sydenix.opencodex.domain.model.CodeSnippet
import dev.sydenix.opencodex.domain.model.CustomAiEndpoint
import java.io.InputStream
import java.text.DateFormat
import java.util.Date

// The Settings screen: editor preferences, AI providers and keys, custom endpoints, Ollama, the
// free-AI pass, GitHub account and signing, updates, backup and snippets.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    isDarkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    editorFontSizeSp: Float,
    onFontSizeChange: (Float) -> Unit,
    editorWordWrap: Boolean,
    onWordWrapChange: (Boolean) -> Unit,
    editorAutoIndent: Boolean,
    onAutoIndentChange: (Boolean) -> Unit,
    aiProvider: String,
    onAiProviderChange: (String) -> Unit,
    aiModel: String,
    onAiModelChange: (String) -> Unit,
    openRouterApiKey: String,
    onOpenRouterApiKeyChange: (String) -> Unit,
    geminiApiKey: String,
    onGeminiApiKeyChange: (String) -> Unit,
    openAiApiKey: String,
    onOpenAiApiKeyChange: (String) -> Unit,
    anthropicApiKey: String,
    onAnthropicApiKeyChange: (String) -> Unit,
    openRouterApiKeys: List<String>,
    geminiApiKeys: List<String>,
    openAiApiKeys: List<String>,
    anthropicApiKeys: List<String>,
    onAddKey: (AiProvider, String) -> Unit,
    onRemoveKey: (AiProvider, String) -> Unit,
    customAiBaseUrl: String,
    customAiApiKey: String,
    customAiModelId: String,
    onCustomAiSettingsChange: (url: String, key: String, model: String) -> Unit,
    customAiEndpoints: List<CustomAiEndpoint>,
    activeCustomAiId: String,
    onAddCustomEndpoint: (CustomAiEndpoint, Boolean) -> Unit,
    onActiveCustomAiIdChange: (String) -> Unit,
    onDeleteCustomEndpoint: (String) -> Unit,
    onUpdateCustomEndpoint: (CustomAiEndpoint) -> Unit,
    onTestCustomEndpoint: (CustomAiEndpoint) -> Unit,
    freeAiUnlockExpiryMs: Long,
    onUnlockFreeAiModels: (Boolean) -> Unit,
    ollamaApiUrl: String,
    onOllamaApiUrlChange: (String) -> Unit,
    ollamaModel: String,
    onOllamaModelChange: (String) -> Unit,
    onTestConnection: (provider: AiProvider, key: String, model: String?, customUrl: String?) -> Unit,
    aiTestResult: Result<String>?,
    isTestingConnection: Boolean,
    liveModelsByProvider: Map<AiProvider, List<AiModel>>,
    isFetchingModels: Boolean,
    modelFetchStatus: String?,
    onFetchModels: (AiProvider) -> Unit,
    onUseFetchedModel: (AiProvider, String) -> Unit,
    githubUsername: String,
    githubToken: String,
    onGitHubLoginChange: (username: String, token: String) -> Unit,
    onSignInGitHub: (String) -> Unit,
    onSignOutGitHub: () -> Unit,
    gitHubUserDetails: GitHubUser?,
    gitSigningConfig: GitSigningConfig?,
    onGitSigningConfigChange: (Boolean, String, String, String) -> Unit,
    updateRepo: String,
    onUpdateRepoChange: (String) -> Unit,
    githubLandingWebUrl: String,
    onLandingUrlChange: (String) -> Unit,
    availableRelease: GitHubRelease?,
    lastUpdateCheckTimestamp: String?,
    isCheckingUpdate: Boolean,
    updateCheckStatusText: String?,
    onCheckForUpdateNow: () -> Unit,
    autoCheckUpdates: Boolean,
    onAutoCheckUpdatesChange: (Boolean) -> Unit,
    onDownloadAndInstallUpdate: () -> Unit,
    onExportSettings: () -> Unit,
    onExportSettingsToUri: (Uri) -> Unit,
    onImportSettings: (InputStream) -> Unit,
    snippets: List<CodeSnippet>,
    onSnippetSave: (prefix: String, description: String, body: String, language: String) -> Unit,
    onSnippetRemove: (String) -> Unit,
    bottomNavReservedPadding: Dp,
) {
    // The context is reused in three places: the rewarded-ad call (as an Activity), the toasts,
    // and the content resolver that opens restore files.
    val context = LocalContext.current
    // An aiProvider id matching no enum entry falls back to OPENROUTER. For example, "" makes the
    // OPENROUTER chip show as selected and makes the test button use the OPENROUTER keys.
    val provider = AiProvider.entries.find { it.id == aiProvider } ?: AiProvider.OPENROUTER
    // The launcher asks the user to create a zip document. A cancelled picker yields a null uri,
    // so onExportSettingsToUri runs only when a location was actually chosen.
    val saveBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> uri?.let(onExportSettingsToUri) }
    // The picker can be cancelled and openInputStream can return null; either way onImportSettings
    // is skipped. The opened stream goes to the caller unclosed, since this code does not close
    // it.
    val restoreBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it) }?.let(onImportSettings)
    }

    // The bottom padding is the reserved navigation height plus 16 dp, so the last row can scroll
    // clear of the bottom bar. For example, a reserved 56 dp gives 72 dp.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("settings_screen"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = bottomNavReservedPadding + 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { Text("Settings", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AccentCyan) }

        item { SectionTitle("Editor") }
        item { SwitchRow("Dark theme", isDarkTheme, onThemeChange, "settings_dark_theme") }
        // The label truncates the float size, so 14.5f shows "14 sp". A- and A+ each send the
        // current size minus or plus exactly 1 sp.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Font size: ${editorFontSizeSp.toInt()} sp", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                TextButton(
                    onClick = { onFontSizeChange(editorFontSizeSp - 1f) },
                    modifier = Modifier.testTag("settings_font_smaller")
                ) { Text("A-") }
                TextButton(
                    onClick = { onFontSizeChange(editorFontSizeSp + 1f) },
                    modifier = Modifier.testTag("settings_font_larger")
                ) { Text("A+") }
            }
        }
        item { SwitchRow("Word wrap", editorWordWrap, onWordWrapChange, "settings_word_wrap") }
        item { SwitchRow("Auto indent", editorAutoIndent, onAutoIndentChange, "settings_auto_indent") }

        item { SectionTitle("AI provider") }
        // There is one chip per AiProvider entry. The selected chip is the resolved provider, not
        // the raw aiProvider string, so an unknown id highlights OPENROUTER.
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AiProvider.entries.forEach { p ->
                    FilterChip(
                        selected = p == provider,
                        onClick = { onAiProviderChange(p.id) },
                        label = { Text(p.displayName, fontSize = 11.sp) }
                    )
                }
            }
        }
        // The Model field is not tied to a provider. The value saved here is the one the test
        // button sends, whatever provider is selected.
        item { SaveField("Model", aiModel, onAiModelChange, "settings_ai_model") }
        // For the four keyed providers, the first entry of the multi-key list wins over the single
        // primary key. For example, geminiApiKeys = [k1, k2] with geminiApiKey = k0 tests k1, and
        // k0 is used only when the list is empty. CUSTOM uses customAiApiKey, and every other
        // provider sends "".
        item {
            val key = when (provider) {
                AiProvider.OPENROUTER -> openRouterApiKeys.firstOrNull() ?: openRouterApiKey
                AiProvider.GEMINI -> geminiApiKeys.firstOrNull() ?: geminiApiKey
                AiProvider.OPENAI -> openAiApiKeys.firstOrNull() ?: openAiApiKey
                AiProvider.ANTHROPIC -> anthropicApiKeys.firstOrNull() ?: anthropicApiKey
                AiProvider.CUSTOM -> customAiApiKey
                else -> ""
            }
            // A base URL is passed only for OLLAMA and CUSTOM; every other provider gets null.
            val url = when (provider) {
                AiProvider.OLLAMA -> ollamaApiUrl
                AiProvider.CUSTOM -> customAiBaseUrl
                else -> null
            }
            Column {
                Row {
                    // A blank model is sent as null rather than as an empty string. The button
                    // stays disabled while a test is running, so repeated taps cannot start
                    // overlapping tests from here.
                    TextButton(
                        onClick = { onTestConnection(provider, key, aiModel.ifBlank { null }, url) },
                        enabled = !isTestingConnection,
                        modifier = Modifier.testTag("settings_test_connection")
                    ) { Text("Test connection") }
                    TextButton(
                        onClick = { onFetchModels(provider) },
                        enabled = !isFetchingModels,
                        modifier = Modifier.testTag("settings_fetch_models")
                    ) { Text("Fetch models") }
                }
                // One progress bar serves both operations and stays visible while either the test
                // or the model fetch is in progress.
                if (isTestingConnection || isFetchingModels) LinearProgressIndicator(Modifier.fillMaxWidth())
                // On success the returned string is shown in green. On failure "Failed: " is
                // followed by the exception message, which renders as "null" when the exception
                // carries none.
                aiTestResult?.let {
                    Text(
                        it.fold({ ok -> ok }, { e -> "Failed: ${e.message}" }),
                        color = if (it.isSuccess) AccentGreen else AccentRed,
                        fontSize = 12.sp
                    )
                }
                // The fetch status string is shown as given, with no mapping.
                modelFetchStatus?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Only the models fetched for the currently resolved provider are listed, and a
                // provider with no map entry lists nothing. The row whose id equals aiModel is
                // highlighted. Tapping a row goes through onUseFetchedModel rather than the Model
                // field's own Save.
                liveModelsByProvider[provider].orEmpty().forEach { m ->
                    Text(
                        m.name,
                        fontSize = 13.sp,
                        color = if (m.id == aiModel) AccentCyan else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onUseFetchedModel(provider, m.id) }
                            .padding(vertical = 4.dp)
                    )
                }
            }
        }

        item { SectionTitle("API keys") }
        item { ProviderKeys(AiProvider.OPENROUTER, openRouterApiKey, onOpenRouterApiKeyChange, openRouterApiKeys, onAddKey, onRemoveKey) }
        item { ProviderKeys(AiProvider.GEMINI, geminiApiKey, onGeminiApiKeyChange, geminiApiKeys, onAddKey, onRemoveKey) }
        item { ProviderKeys(AiProvider.OPENAI, openAiApiKey, onOpenAiApiKeyChange, openAiApiKeys, onAddKey, onRemoveKey) }
        item { ProviderKeys(AiProvider.ANTHROPIC, anthropicApiKey, onAnthropicApiKeyChange, anthropicApiKeys, onAddKey, onRemoveKey) }

        item { SectionTitle("Free AI") }
        item {
            // The pass is granted only from the rewarded ad's reward callback.
            if (freeAiUnlockExpiryMs > System.currentTimeMillis()) {
                // The expiry is formatted with the default locale's date-time style.
                Text("Free AI active until ${DateFormat.getDateTimeInstance().format(Date(freeAiUnlockExpiryMs))}", color = AccentGreen)
            } else {
                // The ad is shown against the current Activity. onUnlockFreeAiModels(true) runs
                // from the reward callback, and a failure message is shown as a short toast.
                TextButton(onClick = {
                    AdMobManager.showRewardedAd(
                        context as Activity,
                        onUserEarnedReward = { onUnlockFreeAiModels(true) },
                        onAdFailedToShow = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                    )
                }, modifier = Modifier.testTag("settings_free_ai_button")) { Text("Watch ad for 24h Free AI") }
            }
        }

        item { SectionTitle("Ollama") }
        // The Ollama URL is also the base URL the connection test sends when OLLAMA is the
        // selected provider.
        item { SaveField("Ollama URL", ollamaApiUrl, onOllamaApiUrlChange, "settings_ollama_url") }
        item { SaveField("Ollama model", ollamaModel, onOllamaModelChange, "settings_ollama_model") }

        item { SectionTitle("Custom AI") }
        item {
            // Each draft is keyed on its incoming value, so a stored change from the caller
            // replaces any unsaved edit. All three drafts are saved together in one
            // onCustomAiSettingsChange call.
            var url by remember(customAiBaseUrl) { mutableStateOf(customAiBaseUrl) }
            var key by remember(customAiApiKey) { mutableStateOf(customAiApiKey) }
            var model by remember(customAiModelId) { mutableStateOf(customAiModelId) }
            Column {
                OutlinedTextField(url, { url = it }, label = { Text("Base URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(key, { key = it }, label = { Text("API key") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(model, { model = it }, label = { Text("Model") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                TextButton(onClick = { onCustomAiSettingsChange(url, key, model) }) { Text("Save custom AI") }
            }
        }
        item {
            // Named endpoints are managed separately from the single custom base URL, key and
            // model saved just above.
            CustomEndpoints(
                customAiEndpoints,
                activeCustomAiId,
                onAddCustomEndpoint,
                onActiveCustomAiIdChange,
                onDeleteCustomEndpoint,
                onUpdateCustomEndpoint,
                onTestCustomEndpoint
            )
        }

        item { SectionTitle("GitHub") }
        item {
            // The username and token drafts are keyed on the stored values. Save passes both
            // drafts to the caller, while Sign in passes only the token draft, including unsaved
            // edits.
            var user by remember(githubUsername) { mutableStateOf(githubUsername) }
            var token by remember(githubToken) { mutableStateOf(githubToken) }
            Column {
                // The signed-in line and the Sign out button appear only while user details are
                // present.
                gitHubUserDetails?.let { Text("Signed in as @${it.login}", color = AccentGreen) }
                OutlinedTextField(user, { user = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    token,
                    { token = it },
                    label = { Text("Personal access token") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_github_token")
                )
                Row {
                    TextButton(onClick = { onGitHubLoginChange(user, token) }) { Text("Save") }
                    TextButton(
                        onClick = { onSignInGitHub(token) },
                        modifier = Modifier.testTag("settings_github_sign_in")
                    ) { Text("Sign in") }
                    if (gitHubUserDetails != null) TextButton(
                        onClick = onSignOutGitHub,
                        modifier = Modifier.testTag("settings_github_sign_out")
                    ) { Text("Sign out") }
                }
            }
        }
        item {
            // All four drafts are keyed on the whole config object. When the caller supplies a
            // config that is not equal to the previous one, every draft is reset together. A null
            // config gives signing off and empty fields.
            var enabled by remember(gitSigningConfig) { mutableStateOf(gitSigningConfig?.isSigningEnabled ?: false) }
            var name by remember(gitSigningConfig) { mutableStateOf(gitSigningConfig?.authorName.orEmpty()) }
            var email by remember(gitSigningConfig) { mutableStateOf(gitSigningConfig?.authorEmail.orEmpty()) }
            var keyId by remember(gitSigningConfig) { mutableStateOf(gitSigningConfig?.signingKeyId.orEmpty()) }
            Column {
                // The switch changes only the local draft; nothing reaches the caller until Save
                // signing is pressed.
                SwitchRow("Sign commits", enabled, { enabled = it }, "settings_signing_enabled")
                OutlinedTextField(
                    name,
                    { name = it },
                    label = { Text("Author name") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_signing_name")
                )
                OutlinedTextField(
                    email,
                    { email = it },
                    label = { Text("Author email") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_signing_email")
                )
                OutlinedTextField(
                    keyId,
                    { keyId = it },
                    label = { Text("Signing key id") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_signing_key")
                )
                TextButton(
                    onClick = { onGitSigningConfigChange(enabled, name, email, keyId) },
                    modifier = Modifier.testTag("settings_signing_save")
                ) { Text("Save signing") }
            }
        }

        item { SectionTitle("Updates") }
        // The repository and landing URL each commit through their own Save button.
        item { SaveField("Update repository", updateRepo, onUpdateRepoChange, "settings_update_repo") }
        item { SaveField("Landing page URL", githubLandingWebUrl, onLandingUrlChange, "settings_landing_url") }
        item {
            SwitchRow("Check for updates automatically", autoCheckUpdates, onAutoCheckUpdatesChange, "settings_auto_check_updates")
        }
        item {
            Column {
                // The last-check timestamp is shown as the caller formatted it, with no parsing
                // here.
                lastUpdateCheckTimestamp?.let {
                    Text("Last check: $it", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                updateCheckStatusText?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onBackground) }
                if (isCheckingUpdate) LinearProgressIndicator(Modifier.fillMaxWidth())
                Row {
                    // The check button is disabled while a check is running, which keeps one check
                    // at a time from this screen.
                    TextButton(
                        onClick = onCheckForUpdateNow,
                        enabled = !isCheckingUpdate,
                        modifier = Modifier.testTag("settings_check_updates")
                    ) { Text("Check for updates") }
                    // The download button appears only when a release is present and its
                    // isUpdateAvailable is true. Its label shows that release's tag name.
                    if (availableRelease?.isUpdateAvailable == true) TextButton(
                        onClick = onDownloadAndInstallUpdate
                    ) { Text("Download ${availableRelease.tagName}") }
                }
            }
        }

        item { SectionTitle("Backup") }
        item {
            Row {
                TextButton(onClick = onExportSettings) { Text("Share backup") }
                TextButton(onClick = { saveBackupLauncher.launch("opencodex-backup.zip") }) { Text("Save backup") }
                TextButton(onClick = { restoreBackupLauncher.launch(arrayOf("*/*")) }) { Text("Restore backup") }
            }
        }

        item { SectionTitle("Snippets") }
        // Each snippet becomes its own lazy item keyed by its id. LazyColumn requires keys to be
        // unique, so two snippets with the same id in the list would break the layout.
        snippets.forEach { snippet ->
            item(key = "snippet_${snippet.id}") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(snippet.prefix, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                        Text(snippet.description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Deletion is by snippet id, and the visible prefix is used only in the
                    // accessibility description.
                    IconButton(onClick = { onSnippetRemove(snippet.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete snippet ${snippet.prefix}", tint = AccentRed)
                    }
                }
            }
        }
        item {
            // These drafts use plain remember with no key, so they survive recompositions but not
            // this item leaving composition. Language starts as "ALL".
            var prefix by remember { mutableStateOf("") }
            var description by remember { mutableStateOf("") }
            var body by remember { mutableStateOf("") }
            var language by remember { mutableStateOf("ALL") }
            Column {
                OutlinedTextField(
                    prefix,
                    { prefix = it },
                    label = { Text("Prefix") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    description,
                    { description = it },
                    label = { Text("Description") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(body, { body = it }, label = { Text("Body") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    language,
                    { language = it },
                    label = { Text("Language") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The button needs a non-blank prefix and body, while description and language may
                // be blank. After saving, prefix, description and body are cleared but language is
                // kept, so the next snippet reuses it.
                TextButton(onClick = {
                    onSnippetSave(prefix, description, body, language)
                    prefix = ""; description = ""; body = ""
                }, enabled = prefix.isNotBlank() && body.isNotBlank()) { Text("Add snippet") }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    // The top padding separates each section from the one before it.
    Text(title, fontWeight = FontWeight.Bold, color = AccentCyan, modifier = Modifier.padding(top = 12.dp))
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, tag: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
        // The test tag is set on the Switch itself, not the row, and only the switch responds to
        // taps.
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

// A text field whose value is written only when Save is pressed.
@Composable
private fun SaveField(label: String, value: String, onSave: (String) -> Unit, tag: String) {
    // The draft resets whenever the caller passes a different value. The Save button's tag is the
    // field tag plus "_save", for example "settings_ai_model_save".
    var text by remember(value) { mutableStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text, { text = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f).testTag(tag))
        TextButton(onClick = { onSave(text) }, modifier = Modifier.testTag("${tag}_save")) { Text("Save") }
    }
}

/**
 * Shows one provider's primary key through a save field, the extra keys as masked rows, and a
 * multi-line box for adding keys. The box text is passed to onAddKey unsplit, so splitting it into
 * lines is the caller's job.
 */
@Composable
private fun ProviderKeys(
    provider: AiProvider,
    key: String,
    onKeyChange: (String) -> Unit,
    keys: List<String>,
    onAddKey: (AiProvider, String) -> Unit,
    onRemoveKey: (AiProvider, String) -> Unit,
) {
    // This is an unkeyed draft, so unsaved input survives recomposition, and new keys arriving
    // from the caller do not clear it.
    var newKeys by remember { mutableStateOf("") }
    Column {
        Text(provider.displayName, fontWeight = FontWeight.Bold, fontSize = 13.sp, color = MaterialTheme.colorScheme.onBackground)
        // The field tag includes the provider id, for example "settings_key_" followed by that id,
        // so each provider's field can be found separately.
        SaveField("Primary key", key, onKeyChange, "settings_key_${provider.id}")
        keys.forEach { k ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the last four characters are shown after four dots. A key shorter than four
                // characters is shown in full, for example "abc" becomes "••••abc". Removal passes
                // the full key string, not a position.
                Text("••••" + k.takeLast(4), Modifier.weight(1f), fontSize = 12.sp, color = MaterialTheme.colorScheme.onBackground)
                IconButton(
                    onClick = { onRemoveKey(provider, k) },
                    modifier = Modifier.testTag("settings_remove_key_${k.takeLast(4)}")
                ) { Icon(Icons.Default.Delete, contentDescription = "Remove key", tint = AccentRed) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                newKeys,
                { newKeys = it },
                label = { Text("Add keys (one per line)") },
                modifier = Modifier
                    .weight(1f)
                    .testTag("settings_add_keys_${provider.id}")
            )
            // The whole box text goes to onAddKey in one call, and the box is cleared afterwards.
            // The button is disabled while the box is blank.
            TextButton(
                onClick = { onAddKey(provider, newKeys); newKeys = "" },
                enabled = newKeys.isNotBlank(),
                modifier = Modifier.testTag("settings_add_keys_button_${provider.id}")
            ) { Text("Add") }
        }
    }
}

/**
 * Lists the named endpoints with select, test, edit and delete controls. Below the list are one
 * form that either adds a new endpoint or updates the one being edited, and a box that creates an
 * endpoint from a pasted cURL command.
 */
@Composable
private fun CustomEndpoints(
    endpoints: List<CustomAiEndpoint>,
    activeId: String,
    onAdd: (CustomAiEndpoint, Boolean) -> Unit,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
    onUpdate: (CustomAiEndpoint) -> Unit,
    onTest: (CustomAiEndpoint) -> Unit,
) {
    val context = LocalContext.current
    // A null value means add mode. Setting an endpoint here switches to edit mode and, because the
    // three drafts below are keyed on it, reloads them from that endpoint.
    var editing by remember { mutableStateOf<CustomAiEndpoint?>(null) }
    var name by remember(editing) { mutableStateOf(editing?.name.orEmpty()) }
    var url by remember(editing) { mutableStateOf(editing?.url.orEmpty()) }
    var model by remember(editing) { mutableStateOf(editing?.model.orEmpty()) }
    // The cURL draft is unkeyed and independent of edit mode.
    var curl by remember { mutableStateOf("") }
    Column {
        endpoints.forEach { ep ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the name and URL column makes that endpoint active. The active one is
                // drawn bold and in the accent colour.
                Column(Modifier.weight(1f).clickable { onSelect(ep.id) }) {
                    Text(
                        ep.name,
                        fontWeight = if (ep.id == activeId) FontWeight.Bold else FontWeight.Normal,
                        color = if (ep.id == activeId) AccentCyan else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(ep.url, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                TextButton(onClick = { onTest(ep) }, modifier = Modifier.testTag("endpoint_test_${ep.name}")) { Text("Test") }
                // Pressing Edit replaces any unsaved form text with this endpoint's name, URL and
                // model.
                TextButton(onClick = { editing = ep }, modifier = Modifier.testTag("endpoint_edit_${ep.name}")) { Text("Edit") }
                IconButton(onClick = { onDelete(ep.id) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete endpoint ${ep.name}", tint = AccentRed)
                }
            }
        }
        OutlinedTextField(
            name,
            { name = it },
            label = { Text("Endpoint name") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("endpoint_name")
        )
        OutlinedTextField(
            url,
            { url = it },
            label = { Text("Endpoint URL") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("endpoint_url")
        )
        OutlinedTextField(
            model,
            { model = it },
            label = { Text("Endpoint model") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("endpoint_model")
        )
        // In edit mode the endpoint is copied with the new name, URL and model, so its id and
        // other fields carry over. Otherwise a new endpoint is built and added with true. Setting
        // editing to null does not change the key when it was already null, which is why the three
        // drafts are also cleared explicitly. Name and URL must be non-blank, but the model may be
        // blank.
        TextButton(
            onClick = {
                val ep = editing
                if (ep != null) onUpdate(ep.copy(name = name, url = url, model = model))
                else onAdd(CustomAiEndpoint(name = name, url = url, model = model), true)
                editing = null; name = ""; url = ""; model = ""
            },
            enabled = name.isNotBlank() && url.isNotBlank(),
            modifier = Modifier.testTag("endpoint_save")
        ) { Text(if (editing != null) "Update endpoint" else "Add endpoint") }
        OutlinedTextField(
            curl,
            { curl = it },
            label = { Text("Paste a cURL command") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("endpoint_curl")
        )
        // The parser returns a Result. On success the parsed endpoint is added with true and the
        // box is cleared. On failure a long toast shows the parser's message, and the pasted text
        // is kept so it can be corrected.
        TextButton(onClick = {
            CurlCommandParser.parse(curl).onSuccess { onAdd(it.endpoint, true); curl = "" }
                .onFailure { Toast.makeText(context, "cURL not understood: ${it.message}", Toast.LENGTH_LONG).show() }
        }, enabled = curl.isNotBlank(), modifier = Modifier.testTag("endpoint_curl_add")) { Text("Add from cURL") }
    }
}
