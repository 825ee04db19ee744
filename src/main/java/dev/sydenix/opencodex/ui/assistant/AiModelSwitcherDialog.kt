/*
 * Shows a compact chip with the active AI provider and model, and a large dialog for choosing a
 * different provider and model. The dialog keeps only three local values: which provider tab is
 * being viewed, a search query and a typed model id. Everything else comes from AiSwitcherState,
 * and user choices go back through its onSelectProviderAndModel and onRefreshModels callbacks.
 * Each selection path calls onDismiss right after reporting the choice. Model lists come from the
 * state's per-provider map and fall back to AiModel.PRESETS, then are filtered by the query;
 * shortProviderLabel supplies the display name used in the chip, tabs, header and banner.
 */
package dev.sydenix.opencodex.ui.assistant

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.AccentPrimary
import com.example.ui.theme.JetBrainsMono

import dev.sydenix.opencodex.domain.model.AiModel
import dev.sydenix.opencodex.domain.model.AiProvider

/**
 * Compact clickable chip showing the active provider and model.
 */
@Composable
fun ActiveAiModelPill(
    label: String,
    provider: AiProvider,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The modifier clips to the same 8dp rounded shape as the Surface before making it clickable,
    // so the click ripple stays inside the rounded corners instead of drawing a square.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = AccentCyan.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, AccentCyan.copy(alpha = 0.35f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Provider name is drawn small and bold ahead of the model label, giving a "provider •
            // model" reading order.
            Text(
                text = shortProviderLabel(provider),
                color = AccentPrimary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = JetBrainsMono
            )
            Text(
                text = " • ",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
            // The model label is capped at 155dp, single line, with an ellipsis, so a long model
            // id cannot stretch the chip across the toolbar.
            Text(
                text = label,
                color = AccentCyan,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = JetBrainsMono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 155.dp)
            )
            Spacer(modifier = Modifier.width(2.dp))
            // The dropdown arrow is the only child with a content description, so accessibility
            // services announce the chip as a switch action.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "Switch AI Model or Provider",
                modifier = Modifier.size(16.dp),
                tint = AccentCyan
            )
        }
    }
}

/**
 * Renders the switcher as a dialog over the current screen. Browsing tabs and typing a search only
 * change local state; only a model row, a custom endpoint row or the Go button reports a
 * selection, and each of those closes the dialog through onDismiss.
 */
@Composable
fun AiModelSwitcherDialog(
    state: AiSwitcherState,
    onDismiss: () -> Unit
) {
    // Keyed on state.activeProvider, so when the active provider changes the viewed tab resets to
    // it; otherwise a tab the user clicked survives recomposition.
    var viewedProvider by remember(state.activeProvider) { mutableStateOf(state.activeProvider) }
    // Not keyed on anything; the tab click handler clears it explicitly so a query typed for one
    // provider does not hide another provider's list.
    var searchQuery by remember { mutableStateOf("") }
    // Keyed on viewedProvider, so switching tabs discards any half-typed model id instead of
    // carrying it to a different provider.
    var customModelInput by remember(viewedProvider) { mutableStateOf("") }

    // Resolve live or preset models for selected provider
    val modelsForProvider = remember(state.modelsByProvider, viewedProvider) {
        (state.modelsByProvider[viewedProvider] ?: emptyList()).ifEmpty {
            // The fallback applies both when the map has no entry and when it holds an empty list.
            // For example, if no live list was fetched for the viewed provider, the presets whose
            // provider matches are shown. A non-empty live list replaces the presets completely;
            // the two are never merged.
            AiModel.PRESETS.filter { it.provider == viewedProvider }
        }
    }

    // Filter models by search query
    val filteredModels = remember(modelsForProvider, searchQuery) {
        // Matching is a case-insensitive substring test on name, id and description after
        // trimming. A query of "  GPT " becomes "gpt" and matches an id containing "gpt"; a blank
        // or whitespace-only query returns the unfiltered list.
        val q = searchQuery.trim().lowercase()
        if (q.isEmpty()) modelsForProvider else {
            modelsForProvider.filter { m ->
                m.name.lowercase().contains(q) || m.id.lowercase().contains(q) || m.description.lowercase().contains(q)
            }
        }
    }

    // Turning off the platform default width lets the Surface below size itself as a fraction of
    // the window instead of the narrow standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Takes 95% of the width and 84% of the height. imePadding lifts the content when the
        // keyboard opens, so the search box and the model id field stay reachable. The test tag is
        // the hook UI tests use to find the dialog.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.84f)
                .imePadding()
                .testTag("in_chat_model_switcher_dialog"),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 10.dp,
            border = BorderStroke(1.dp, AccentCyan.copy(alpha = 0.35f))
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // HEADER ROW
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title block all the space the right-hand buttons do not
                    // need, so a long active model id ellipsizes instead of pushing the close
                    // button off the row.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = AccentCyan
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(
                                text = "Switch AI Provider & Model",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // This line always reflects the active provider and model from state,
                            // not the tab currently being viewed, so it stays unchanged while the
                            // user browses other tabs.
                            Text(
                                text = "Active: ${shortProviderLabel(state.activeProvider)} • ${state.activeModelId}",
                                color = AccentCyan,
                                fontSize = 10.sp,
                                fontFamily = JetBrainsMono,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // No refresh for the free provider; the manual model id entry further down
                        // is hidden by the same condition.
                        if (viewedProvider != AiProvider.OPENCODEX_FREE) {
                            // Refreshes the viewed tab's provider, which may differ from the
                            // active one. The button is disabled while isFetchingModels is true,
                            // so a second fetch cannot be started from here until the first
                            // finishes.
                            OutlinedButton(
                                onClick = { state.onRefreshModels(viewedProvider) },
                                modifier = Modifier
                                    .height(34.dp)
                                    .testTag("switcher_refresh_models_button"),
                                enabled = !state.isFetchingModels,
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                            ) {
                                // While fetching, the button content switches from the refresh
                                // icon and "All Models" to a spinner and "Loading".
                                if (state.isFetchingModels) {
                                    CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp)
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Loading", fontSize = 10.sp)
                                } else {
                                    Icon(
                                        imageVector = Icons.Default.Refresh,
                                        contentDescription = "Fetch Live Models",
                                        modifier = Modifier.size(14.dp)
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("All Models", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .size(38.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close",
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                // PROVIDER TABS (HORIZONTAL SCROLL)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One tab per AiProvider entry, in the enum's declaration order, inside a
                    // horizontally scrolling row so every provider stays reachable on narrow
                    // screens.
                    AiProvider.entries.forEach { provider ->
                        val isViewed = viewedProvider == provider
                        // Readiness depends only on membership in configuredProviders: green dot
                        // if present, faded orange otherwise.
                        val isReady = state.configuredProviders.contains(provider)
                        val bgColor = if (isViewed) AccentCyan.copy(alpha = 0.20f) else MaterialTheme.colorScheme.surfaceVariant
                        val borderColor = if (isViewed) AccentCyan else MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)

                        Surface(
                            modifier = Modifier
                                .clickable {
                                    // A tab click only changes which provider is viewed; it never
                                    // selects anything or changes the active provider. The search
                                    // query is cleared in the same click.
                                    viewedProvider = provider
                                    searchQuery = ""
                                }
                                .testTag("switcher_provider_${provider.id}"),
                            shape = RoundedCornerShape(10.dp),
                            color = bgColor,
                            border = BorderStroke(1.dp, borderColor)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Readiness dot
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (isReady) AccentGreen else AccentOrange.copy(alpha = 0.6f)
                                        )
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = shortProviderLabel(provider),
                                    color = if (isViewed) AccentCyan else MaterialTheme.colorScheme.onSurface,
                                    fontSize = 11.sp,
                                    fontWeight = if (isViewed) FontWeight.Bold else FontWeight.Medium
                                )
                            }
                        }
                    }
                }

                // TIP/PROVIDER STATUS BANNER
                val isReady = state.configuredProviders.contains(viewedProvider)
                // The "not configured" banner takes priority. modelFetchStatus is shown only when
                // the viewed provider is configured and the status is non-null and not blank.
                if (!isReady) {
                    // Free, custom and Ollama get dedicated hints; every other provider falls
                    // through to the generic missing-API-key message built from its short label.
                    val msg = when (viewedProvider) {
                        AiProvider.OPENCODEX_FREE -> "Watch 1 short video ad to unlock Free AI for 24h."
                        AiProvider.CUSTOM -> "No custom endpoints saved yet. Add one via Settings > Custom APIs (supports cURL paste)."
                        AiProvider.OLLAMA -> "Configure your local Ollama LAN URL in Settings if needed."
                        else -> "No ${shortProviderLabel(viewedProvider)} API key saved yet — add one in Settings to send requests."
                    }
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 2.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = AccentOrange.copy(alpha = 0.12f)
                    ) {
                        Text(
                            text = msg,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = AccentOrange,
                            fontSize = 10.sp
                        )
                    }
                } else if (!state.modelFetchStatus.isNullOrBlank()) {
                    // The fetch status text is shown as-is in green monospace, directly under the
                    // tabs.
                    Text(
                        text = state.modelFetchStatus,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                        color = AccentGreen,
                        fontSize = 10.sp,
                        fontFamily = JetBrainsMono
                    )
                }

                // SEARCH FILTER BOX
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("switcher_search_input"),
                    placeholder = {
                        Text(
                            text = "Search ${modelsForProvider.size} models...",
                            fontSize = 12.sp
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null
                        )
                    },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = AccentCyan,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
                    )
                )

                // Separates the fixed header, tabs, banner and search area from the scrolling
                // list, which takes the remaining height through weight(1f).
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))

                // MODEL LIST
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Custom endpoints section
                    if (viewedProvider == AiProvider.CUSTOM) {
                        // Custom endpoints are listed in full and are not narrowed by the search
                        // query; only the model rows below are filtered.
                        if (state.customEndpoints.isEmpty()) {
                            item {
                                Text(
                                    text = "No custom HTTP AI endpoints found.",
                                    modifier = Modifier.padding(4.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp
                                )
                            }
                        } else {
                            // Endpoints are keyed by their id, so list item state follows the
                            // endpoint even if the order of the list changes.
                            items(state.customEndpoints, key = { it.id }) { ep ->
                                val isActive = state.activeProvider == AiProvider.CUSTOM && state.activeCustomEndpointId == ep.id
                                // Only scheme and host are shown as the subtitle, so the path and
                                // query string of the endpoint URL never appear in the list. If
                                // parsing throws, the subtitle falls back to an empty string
                                // instead of failing the row.
                                val safeBase = runCatching { Uri.parse(ep.url).run { "$scheme://$host" } }.getOrElse { "" }
                                // The row counts as active only when the active provider is CUSTOM
                                // and the endpoint id matches. Two endpoints that share a model
                                // name are therefore not both highlighted. Selection passes the
                                // endpoint id as the third argument so the caller knows which
                                // endpoint to use.
                                ModelRowItem(
                                    provider = AiProvider.CUSTOM,
                                    modelId = ep.model,
                                    name = ep.name,
                                    subtitle = safeBase,
                                    isActive = isActive,
                                    onSelect = {
                                        state.onSelectProviderAndModel(AiProvider.CUSTOM, ep.model, ep.id)
                                        onDismiss()
                                    }
                                )
                            }
                        }
                        // The section label is added only when there are filtered models to follow
                        // it, separating saved endpoints from the preset or live model rows.
                        if (filteredModels.isNotEmpty()) {
                            item {
                                Text(
                                    text = "REMOTE LIVE SYSTEM PRESETS",
                                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // Standard models list
                    items(filteredModels, key = { it.provider.id + ":" + it.id }) { model ->
                        val isActive = state.activeProvider == model.provider && state.activeModelId == model.id
                        // Each row is keyed by provider id plus ":" plus model id, and these keys
                        // must be unique within the list. A row is active only when both the
                        // provider and the model id match the state. Standard models pass null as
                        // the endpoint id.
                        ModelRowItem(
                            provider = model.provider,
                            modelId = model.id,
                            name = model.name,
                            subtitle = model.description,
                            isActive = isActive,
                            onSelect = {
                                state.onSelectProviderAndModel(model.provider, model.id, null)
                                onDismiss()
                            }
                        )
                    }

                    // Manual model ID entry for every provider except the free one
                    if (viewedProvider != AiProvider.OPENCODEX_FREE) {
                        // Lets the user enter a model id that is missing from both the live list
                        // and the presets. It appears after the model rows for every tab except
                        // the free provider.
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                OutlinedTextField(
                                    value = customModelInput,
                                    onValueChange = { customModelInput = it },
                                    modifier = Modifier
                                        .weight(1f),
                                    singleLine = true,
                                    label = {
                                        Text(text = "Model ID", fontSize = 10.sp)
                                    },
                                    placeholder = {
                                        Text(text = "Type unlisted custom model ID...", fontSize = 11.sp)
                                    }
                                )
                                // The button is enabled only for non-blank input, and the click
                                // handler trims the text again before use. For example, "
                                // my-model " is selected as "my-model" under the viewed provider,
                                // with a null endpoint id even on the custom tab.
                                Button(
                                    onClick = {
                                        val clean = customModelInput.trim()
                                        if (clean.isNotEmpty()) {
                                            state.onSelectProviderAndModel(viewedProvider, clean, null)
                                            onDismiss()
                                        }
                                    },
                                    modifier = Modifier
                                        .height(44.dp),
                                    enabled = customModelInput.isNotBlank(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = AccentCyan, contentColor = Color.Black)
                                ) {
                                    Text(text = "Go", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }

                // Mirrors the divider above the list and closes off the scrolling area before the
                // footer.
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))

                // CLOSE BUTTON FOOTER
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // "Done" only dismisses the dialog; it reports no selection, so the active
                    // provider and model stay as they were.
                    TextButton(onClick = onDismiss) {
                        Text(text = "Done", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * A when over the enum with no else branch, so adding an AiProvider entry stops compilation until
 * a label is added here. Several labels differ from the enum names, for example OPENAI shows as
 * "ChatGPT" and ANTHROPIC as "Claude".
 */
fun shortProviderLabel(provider: AiProvider): String = when (provider) {
    AiProvider.OPENCODEX_FREE -> "Free AI"
    AiProvider.CUSTOM -> "Custom API"
    AiProvider.OLLAMA -> "Ollama"
    AiProvider.OPENROUTER -> "OpenRouter"
    AiProvider.GEMINI -> "Gemini"
    AiProvider.OPENAI -> "ChatGPT"
    AiProvider.ANTHROPIC -> "Claude"
}
