/*
 * Draws the AI chat sheet and turns every user action into a call on a caller-supplied callback.
 * The only state kept here is local UI state: the prompt text, the repository-scope flag, switcher
 * visibility, ad failure text, and each code block's apply result. Messages flow from the messages
 * list into AiMessageItem, which splits each content string with parseBlocks into plain text and
 * fenced code blocks and draws action buttons for the code ones. The caller owns chat history,
 * generation and file writes, and reports an Apply outcome back through the onResult callback.
 */
package dev.sydenix.opencodex.ui.assistant

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentGreen
import com.example.ui.theme.AccentOrange
import com.example.ui.theme.AccentRed
import com.example.ui.theme.DarkEditorBackground
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.TextSecondary

import dev.sydenix.opencodex.core.ads.AdMobManager
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.MessageRole

/**
 * The editor's AI chat: model pill and switcher, free-AI pass banner, the messages with their code
 * blocks (copy, insert, apply, push), and the prompt with the repository-scope switch.
 */
@Composable
fun AiAssistantSheet(
    messages: List<AiMessage>,
    isGenerating: Boolean,
    activeFileName: String?,
    activeFileLanguage: String?,
    hasSelection: Boolean,
    activeModelName: String,
    isFreeProvider: Boolean,
    freeUnlockExpiryMs: Long,
    aiSwitcherState: AiSwitcherState,
    onGrantFreeUnlock: () -> Unit,
    onSwitchToFree: () -> Unit,
    onSendMessage: (query: String, repoScope: Boolean) -> Unit,
    onCancelGeneration: () -> Unit,
    onClearChat: () -> Unit,
    onInsertCode: (String) -> Unit,
    onApplyCode: (filePath: String, code: String, onResult: (Boolean) -> Unit) -> Unit,
    onPushToGitHub: (filePath: String?, code: String) -> Unit,
    onPushAllToGitHub: (List<Pair<String, String>>) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // All four values are remembered, so they survive recomposition but start over when the sheet
    // leaves the composition.
    var prompt by remember { mutableStateOf("") }
    var repoScope by remember { mutableStateOf(false) }
    var showSwitcher by remember { mutableStateOf(false) }
    // Holds the failure text reported by the ad callback; once set, it takes precedence over both
    // default banner texts, and nothing in this file resets it.
    var adStatus by remember { mutableStateOf<String?>(null) }
    // Compared with the clock on each composition: an expiry 60,000 ms from now gives true, and an
    // expiry of 0 gives false.
    val freeUnlockActive = freeUnlockExpiryMs > System.currentTimeMillis()

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("ai_assistant_sheet"),
        color = DarkSurface,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "AI Assistant",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                ActiveAiModelPill(
                    label = activeModelName,
                    provider = aiSwitcherState.activeProvider,
                    onClick = { showSwitcher = true },
                    modifier = Modifier.testTag("ai_model_pill")
                )
                IconButton(onClick = onClearChat, modifier = Modifier.testTag("ai_clear_chat_button"), content = clearChatIcon)
                IconButton(onClick = onClose, modifier = Modifier.testTag("ai_close_button"), content = closeAiIcon)
            }

            // Free-AI pass: the pass is granted only from the rewarded ad's reward callback.
            if (!isFreeProvider) {
                // The banner row appears only while isFreeProvider is false; with a live pass it
                // offers switching, otherwise it offers the ad.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = adStatus ?: if (freeUnlockActive) "24h Free AI pass active" else "Watch 1 short video ad for 24h of free AI",
                        modifier = Modifier.weight(1f).testTag("ai_free_status"),
                        color = AccentOrange,
                        fontSize = 10.sp
                    )
                    if (freeUnlockActive) {
                        TextButton(onClick = onSwitchToFree, modifier = Modifier.testTag("ai_switch_free_button")) {
                            Text("Use Free AI", color = AccentGreen, fontSize = 11.sp)
                        }
                    } else {
                        // A context that is not an Activity makes this click do nothing; a failure
                        // to show the ad writes its message into adStatus.
                        TextButton(
                            onClick = {
                                (context as? Activity)?.let { activity ->
                                    AdMobManager.showRewardedAd(
                                        activity,
                                        onUserEarnedReward = onGrantFreeUnlock,
                                        onAdFailedToShow = { adStatus = it }
                                    )
                                }
                            },
                            modifier = Modifier.testTag("ai_watch_ad_button")
                        ) {
                            Text("Watch Ad", color = AccentGreen, fontSize = 11.sp)
                        }
                    }
                }
            }

            // Weight 1f lets the list fill the space between the header and the prompt controls,
            // while the rows below keep their natural height.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items are keyed by message id, so ids must be distinct within the list, and a
                // message keeps its remembered apply state when others are added before it.
                items(messages, key = { it.id }) { message ->
                    AiMessageItem(message, onInsertCode, onApplyCode, onPushToGitHub, onPushAllToGitHub)
                }
            }

            // The context the next prompt carries.
            Text(
                text = listOfNotNull(activeFileName, activeFileLanguage, if (hasSelection) "selection" else null)
                    .joinToString(" • ").ifEmpty { "No file open" },
                color = TextSecondary,
                fontSize = 10.sp,
                fontFamily = JetBrainsMono,
                modifier = Modifier.testTag("ai_context_label")
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The scope flag goes out with every send and stays set after sending until it is
                // unchecked.
                Checkbox(checked = repoScope, onCheckedChange = { repoScope = it }, modifier = Modifier.testTag("ai_repo_scope_checkbox"))
                Text("Whole repository", color = TextSecondary, fontSize = 11.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = prompt,
                    onValueChange = { prompt = it },
                    modifier = Modifier.weight(1f).testTag("ai_prompt_input"),
                    placeholder = { Text("Ask AI about your code...") },
                    maxLines = 4
                )
                // While a reply is generating, the stop button replaces Send, so no new prompt can
                // be sent until isGenerating turns false.
                if (isGenerating) {
                    IconButton(onClick = onCancelGeneration, modifier = Modifier.testTag("ai_stop_button"), content = stopIcon)
                } else {
                    // Send is enabled only for a non-blank prompt, so the trimmed text is never
                    // empty; for example, "  fix this " is sent as "fix this", and the field is
                    // cleared right after the callback.
                    TextButton(
                        onClick = {
                            onSendMessage(prompt.trim(), repoScope)
                            prompt = ""
                        },
                        enabled = prompt.isNotBlank(),
                        modifier = Modifier.testTag("ai_send_button")
                    ) {
                        Text("Send", color = AccentCyan, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Surface and stays open until its onDismiss clears
    // showSwitcher.
    if (showSwitcher) {
        AiModelSwitcherDialog(state = aiSwitcherState, onDismiss = { showSwitcher = false })
    }
}

/**
 * Draws one message as a role header with a copy button, then each parsed block in order, then a
 * bulk push button when more than one code block names a target file.
 */
@Composable
private fun AiMessageItem(
    message: AiMessage,
    onInsertCode: (String) -> Unit,
    onApplyCode: (String, String, (Boolean) -> Unit) -> Unit,
    onPushToGitHub: (String?, String) -> Unit,
    onPushAllToGitHub: (List<Pair<String, String>>) -> Unit
) {
    val clipboard = LocalClipboardManager.current
    // Parsing is remembered per content string, so the block objects stay the same across
    // recompositions until the content changes, which also keeps each block's apply state.
    val blocks = remember(message.content) { parseBlocks(message.content) }
    // Collects (path, code) pairs for code blocks that named a file; the non-null assertion holds
    // because the filter keeps only blocks that have a path. Blocks for a.kt and b.kt give two
    // pairs and the label "Push all 2 files".
    val fileBlocks = blocks.filter { it.isCode && it.targetFilePath != null }.map { it.targetFilePath!! to it.text }
    // The test tag is built from the lower-cased role name, so USER gives ai_message_user.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ai_message_" + message.role.name.lowercase())
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (message.role == MessageRole.USER) "You" else "AI",
                modifier = Modifier.weight(1f),
                color = if (message.role == MessageRole.USER) AccentCyan else AccentGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            // Copies the raw message content, fences and File: lines included, rather than the
            // parsed blocks.
            IconButton(onClick = { clipboard.setText(AnnotatedString(message.content)) }, content = copyMessageIcon)
        }
        blocks.forEach { block ->
            if (!block.isCode) {
                // Only text blocks turn red for error messages; code blocks keep their normal
                // colors.
                Text(block.text, color = if (message.isError) AccentRed else MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
            } else {
                // Null means not yet applied. The onResult callback sets true or false, and the
                // button label switches to "Applied" or "Apply failed".
                var applied by remember(block) { mutableStateOf<Boolean?>(null) }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DarkEditorBackground, RoundedCornerShape(6.dp))
                        .padding(6.dp)
                ) {
                    // Shows the target path when one was parsed, otherwise the fence language.
                    Text(
                        text = block.targetFilePath ?: block.language,
                        color = TextSecondary,
                        fontSize = 10.sp,
                        fontFamily = JetBrainsMono
                    )
                    Text(block.text, color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, fontFamily = JetBrainsMono)
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { onInsertCode(block.text) }, modifier = Modifier.testTag("ai_insert_code_button")) {
                            Text("Insert", color = AccentCyan, fontSize = 11.sp)
                        }
                        // Apply is offered only for blocks that have a target path, while Insert
                        // and Push appear for every code block.
                        block.targetFilePath?.let { path ->
                            TextButton(onClick = { onApplyCode(path, block.text) { applied = it } }, modifier = Modifier.testTag("ai_apply_code_button")) {
                                Text(
                                    text = when (applied) {
                                        true -> "Applied"
                                        false -> "Apply failed"
                                        null -> "Apply to $path"
                                    },
                                    color = AccentGreen,
                                    fontSize = 11.sp
                                )
                            }
                        }
                        // The push passes targetFilePath even when it is null, so the caller
                        // receives code without a known file.
                        Button(
                            onClick = { onPushToGitHub(block.targetFilePath, block.text) },
                            colors = ButtonDefaults.buttonColors(containerColor = AccentOrange),
                            modifier = Modifier.testTag("ai_push_branch_button"),
                            content = pushToBranchContent
                        )
                    }
                }
            }
        }
        // Shown only for two or more file blocks; a single file is already covered by its own push
        // button.
        if (fileBlocks.size > 1) {
            TextButton(onClick = { onPushAllToGitHub(fileBlocks) }, modifier = Modifier.testTag("ai_push_all_button")) {
                Text("Push all ${fileBlocks.size} files", color = AccentOrange, fontSize = 11.sp)
            }
        }
    }
}

// Splits a reply into text and ``` code blocks. A code block's target file is taken from a
// "File: path" line just before it (the header form the app asks the AI for).
private fun parseBlocks(content: String): List<ParsedBlock> {
    val blocks = mutableListOf<ParsedBlock>()
    // Splitting on the fence marker puts the text outside fences at even indices and the fence
    // bodies at odd ones. For "Hi\nFile: a.kt\n```kotlin\nfun f()\n```\nDone" the parts are
    // "Hi\nFile: a.kt\n", "kotlin\nfun f()\n" and "\nDone". An unclosed fence still leaves its
    // tail at an odd index, so that tail is read as code.
    val parts = content.split("```")
    parts.forEachIndexed { index, part ->
        if (index % 2 == 0) {
            // Blank stretches are dropped. The text keeps its File: line, so the header also shows
            // as plain text ("Hi\nFile: a.kt" in the example).
            if (part.isNotBlank()) blocks.add(ParsedBlock(part.trim(), isCode = false))
        } else {
            // The first line of the fence body is the language, so a body without a newline
            // becomes all language and empty code. In the example this gives "kotlin" and "fun
            // f()".
            val language = part.substringBefore('\n').trim()
            val code = part.substringAfter('\n', "").trimEnd()
            // The header is the last line of the preceding text after trailing whitespace is
            // trimmed; parts[index - 1] always exists because odd indices start at 1. In the
            // example, "Hi\nFile: a.kt" gives "File: a.kt".
            val header = parts[index - 1].trimEnd().substringAfterLast('\n')
            // A missing "File:" gives an empty string and so null. Spaces and backticks around the
            // path are stripped, so "File: `a.kt`" gives "a.kt", and the marker may also sit
            // mid-line, as in "See File: a.kt".
            val path = header.substringAfter("File:", "").trim().trim('`').ifBlank { null }
            blocks.add(ParsedBlock(code, isCode = true, language = language, targetFilePath = path))
        }
    }
    return blocks
}
