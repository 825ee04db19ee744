/*
 * Lets the user ask the AI about output logs and apply the file fixes found in its replies.
 * Replies are scanned with fixBlockRegex: each finished assistant message gets one apply button
 * per block it contains, and the newest finished reply also feeds the apply-all buttons. Sending a
 * message or pressing the debug button goes through onDebugLogs, so new messages arrive through
 * the messages parameter rather than being stored here. A LaunchedEffect scrolls when the number
 * of messages changes, and the model switcher dialog is driven by a flag held here.
 */
package dev.sydenix.opencodex.ui.output

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.CodeTextStyle
import dev.sydenix.opencodex.core.ads.AdMobManager
import dev.sydenix.opencodex.domain.model.AiMessage
import dev.sydenix.opencodex.domain.model.MessageRole
import dev.sydenix.opencodex.ui.assistant.ActiveAiModelPill
import dev.sydenix.opencodex.ui.assistant.AiModelSwitcherDialog
import dev.sydenix.opencodex.ui.assistant.AiSwitcherState
import kotlinx.coroutines.launch

// The "### File: path" blocks that the debugger prompt asks the AI for.
private val fixBlockRegex = Regex("###\\s*File:\\s*(\\S+)\\s*\\n```[^\\n]*\\n([\\s\\S]*?)\\n?```")

/**
 * Each match gives a path, taken from the first run of non-space characters after "File:", and the
 * text between the opening fence line and the next closing fence. For example, "### File:
 * src/App.kt" followed by a kotlin fence, the line "fun a() {}" and a closing fence yields
 * ("src/App.kt", "fun a() {}"). Text with no match yields an empty list.
 */
private fun fixBlocks(text: String): List<Pair<String, String>> =
    fixBlockRegex.findAll(text).map { it.groupValues[1] to it.groupValues[2] }.toList()

// The AI debugger over the Output logs: asks the AI about the logs and applies its fixes.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OutputAiDebuggerSheet(
    messages: List<AiMessage>,
    isGenerating: Boolean,
    activeModelName: String,
    aiSwitcherState: AiSwitcherState,
    isFreeAi: Boolean,
    freeAiUnlockExpiryMs: Long,
    onGrantFreeAiUnlock: () -> Unit,
    onSwitchToFreeAi: () -> Unit,
    onDebugLogs: (String?) -> Unit,
    onStop: () -> Unit,
    onClearChat: () -> Unit,
    onClose: () -> Unit,
    onApplySingleFix: (String, String, (Boolean, String?) -> Unit) -> Unit,
    onApplyAllFixes: (List<Pair<String, String>>, Boolean, (Int, Int, String) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val inputBringIntoView = remember { BringIntoViewRequester() }
    // This is held as a MutableState object rather than a delegate so the holder itself can be
    // handed to ShowModelSwitcher, while the dialog at the bottom reads and clears its value.
    val showModelSwitcher = remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    // This is null when the conversation has no user message yet.
    val lastUserMsg = messages.lastOrNull { it.role == MessageRole.USER }
    // Streaming replies are skipped before the last one is taken, so while a new answer is
    // streaming, the apply-all buttons still work on the previous finished reply; with no finished
    // reply the list is empty.
    val allBlocks = messages.filter { it.role == MessageRole.ASSISTANT && !it.isStreaming }.lastOrNull()?.let { fixBlocks(it.content) }.orEmpty()
    // This is rebuilt on every recomposition from the current callback, context and close action.
    val applyAll = ApplyAllFixes(onApplyAllFixes, context, onClose)

    // The effect is keyed on the count only, so it reruns when a message is added or removed but
    // not while the last message's text grows during streaming.
    LaunchedEffect(messages.size) { scrollToLatestMessage(messages, listState, inputBringIntoView) }

    Surface(modifier = modifier.testTag("output_ai_sheet"), tonalElevation = 6.dp, shape = MaterialTheme.shapes.large) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("AI Debugger", fontWeight = FontWeight.Bold, color = AccentCyan, modifier = Modifier.weight(1f))
                if (isFreeAi) Row(content = OutputAiDebuggerSheetContent.freeAiBadgeContent)
                IconButton(onClick = onClearChat, content = OutputAiDebuggerSheetContent.clearChatIcon)
                IconButton(onClick = onClose, modifier = Modifier.testTag("output_ai_close"), content = OutputAiDebuggerSheetContent.closeIcon)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pill opens the model switcher through the shared flag holder.
                ActiveAiModelPill(label = activeModelName, provider = aiSwitcherState.activeProvider, onClick = ShowModelSwitcher(showModelSwitcher))
                // The pass is granted only from the rewarded ad's reward callback.
                if (freeAiUnlockExpiryMs <= System.currentTimeMillis()) {
                    TextButton(onClick = {
                        AdMobManager.showRewardedAd(
                            context as Activity,
                            onUserEarnedReward = onGrantFreeAiUnlock,
                            onAdFailedToShow = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                        )
                    }) { Text("Watch ad for 24h Free AI", fontSize = 12.sp) }
                } else if (!isFreeAi) {
                    TextButton(onClick = onSwitchToFreeAi) { Text("Use Free AI", fontSize = 12.sp) }
                }
            }
            // The debug button is disabled while a reply is generating, so a new request cannot
            // start on top of a running one.
            Button(onClick = DebugLogsForLastMessage(onDebugLogs, lastUserMsg), enabled = !isGenerating, modifier = Modifier.testTag("output_ai_debug"), content = OutputAiDebuggerSheetContent.debugButtonContent)
            // With fill = false the list takes at most the space left over, but shrinks to its
            // content when there are few messages.
            LazyColumn(state = listState, modifier = Modifier.weight(1f, fill = false)) {
                items(messages, key = { it.id }) { message ->
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Any role other than USER is labelled "AI".
                            Text(if (message.role == MessageRole.USER) "You" else "AI", fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            IconButton(onClick = { CopyToClipboard(clipboardManager, context)(message.content) }, content = OutputAiDebuggerSheetContent.copyIcon)
                        }
                        Text(message.content, style = CodeTextStyle, color = if (message.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                        // Fix buttons wait until a message has finished streaming, so a
                        // half-received block is never offered; the toast shows the returned
                        // message, or the path when that message is null.
                        if (message.role == MessageRole.ASSISTANT && !message.isStreaming) {
                            fixBlocks(message.content).forEach { (path, code) ->
                                TextButton(onClick = {
                                    onApplySingleFix(path, code) { _, msg -> Toast.makeText(context, msg ?: path, Toast.LENGTH_SHORT).show() }
                                }) { Text("Apply fix to $path", fontSize = 12.sp) }
                            }
                        }
                    }
                }
            }
            if (allBlocks.isNotEmpty()) {
                Row {
                    // The two buttons differ only in the Boolean passed along (true for rerun),
                    // and both ignore the per-file progress callback.
                    TextButton(onClick = { applyAll(allBlocks, false) { _, _, _ -> } }) { Text("Apply all fixes") }
                    TextButton(onClick = { applyAll(allBlocks, true) { _, _, _ -> } }) { Text("Apply all & rerun") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = OutputAiDebuggerSheetContent.inputPlaceholder,
                    modifier = Modifier.weight(1f).bringIntoViewRequester(inputBringIntoView).testTag("output_ai_input")
                )
                // Stop replaces Send while generating, so at most one of the two is shown.
                if (isGenerating) {
                    IconButton(onClick = onStop, content = OutputAiDebuggerSheetContent.stopIcon)
                } else {
                    // Blank input is sent as null, then the field is cleared and the input is
                    // scrolled back into view in a coroutine.
                    TextButton(onClick = { onDebugLogs(input.ifBlank { null }); input = ""; scope.launch { revealInput(inputBringIntoView) } }) { Text("Send") }
                }
            }
        }
    }
    // The switcher dialog is composed outside the Surface, and closing it only clears the flag.
    if (showModelSwitcher.value) {
        AiModelSwitcherDialog(state = aiSwitcherState, onDismiss = { showModelSwitcher.value = false })
    }
}
