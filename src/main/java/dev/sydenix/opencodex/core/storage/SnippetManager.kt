/*
 * Keeps the code snippets in a StateFlow and mirrors them to a JSON array file in the app's
 * private files directory. The constructor loads the file once. Add, update and delete each build
 * a new list from the current value, publish it, then rewrite the whole file on the IO dispatcher.
 * findMatchingSnippet searches only the in-memory list, so the file is read again only if
 * loadSnippets is called.
 */
package dev.sydenix.opencodex.core.storage

import android.content.Context

import dev.sydenix.opencodex.domain.model.CodeSnippet

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * SnippetManager: manages custom code snippet shortcuts persisted as JSON in local storage.
 */
class SnippetManager(private val context: Context) {

    private val snippetsFile = File(context.filesDir, "code_snippets.json")

    /**
     * Each change replaces the whole list, so collectors of snippets receive a new list instead of
     * seeing an in-place mutation.
     */
    private val _snippets = MutableStateFlow<List<CodeSnippet>>(emptyList())
    val snippets: StateFlow<List<CodeSnippet>> = _snippets.asStateFlow()

    init {
        // The file is read synchronously on whichever thread constructs the manager.
        loadSnippets()
    }

    /**
     * Initializes and parses custom shortcuts from disk, or writes default snippets if first time.
     */
    fun loadSnippets() {
        // Only a missing file writes the defaults to disk. The fallbacks below keep the defaults
        // in memory only and leave the existing file untouched until the next edit.
        if (!snippetsFile.exists()) {
            // Populate default snippets
            _snippets.value = CodeSnippet.DEFAULT_SNIPPETS
            saveSnippetsInternal(CodeSnippet.DEFAULT_SNIPPETS)
        } else {
            try {
                val jsonStr = snippetsFile.readText()
                val jsonArr = JSONArray(jsonStr)
                val list = mutableListOf<CodeSnippet>()
                for (i in 0 until jsonArr.length()) {
                    val obj = jsonArr.getJSONObject(i)
                    // A missing id, prefix or body makes getString throw, which discards every
                    // entry and falls back to the defaults. A missing description or language
                    // becomes "" or "ALL".
                    list.add(
                        CodeSnippet(
                            id = obj.getString("id"),
                            prefix = obj.getString("prefix"),
                            body = obj.getString("body"),
                            description = obj.optString("description", ""),
                            language = obj.optString("language", "ALL")
                        )
                    )
                }
                // An empty array is treated like a fresh install, but only in memory.
                _snippets.value = if (list.isEmpty()) CodeSnippet.DEFAULT_SNIPPETS else list
            } catch (e: Exception) {
                _snippets.value = CodeSnippet.DEFAULT_SNIPPETS
            }
        }
    }

    /**
     * Adds a new custom snippet shortcut and immediately writes it to the snippets file.
     */
    suspend fun addSnippet(prefix: String, body: String, description: String, language: String): CodeSnippet {
        return withContext(Dispatchers.IO) {
            val snippet = CodeSnippet(
                id = UUID.randomUUID().toString(),
                prefix = prefix.trim(),
                body = body,
                description = description.trim(),
                language = language
            )
            // The new snippet goes at the end, so an older snippet with the same prefix still wins
            // in findMatchingSnippet.
            val updated = _snippets.value + snippet
            _snippets.value = updated
            // The flow is updated before the write, so observers see the change even when saving
            // fails silently.
            saveSnippetsInternal(updated)
            snippet
        }
    }

    /**
     * Replaces the stored snippet that has the same id.
     */
    suspend fun updateSnippet(snippet: CodeSnippet) {
        withContext(Dispatchers.IO) {
            // If no id matches, the list stays the same but the file is still rewritten.
            val updated = _snippets.value.map {
                if (it.id == snippet.id) snippet else it
            }
            _snippets.value = updated
            saveSnippetsInternal(updated)
        }
    }

    /**
     * Permanently removes a snippet by its id.
     */
    suspend fun deleteSnippet(id: String) {
        withContext(Dispatchers.IO) {
            // Drops every entry with that id. An unknown id leaves the list as it is.
            val updated = _snippets.value.filter { it.id != id }
            _snippets.value = updated
            saveSnippetsInternal(updated)
        }
    }

    private fun saveSnippetsInternal(list: List<CodeSnippet>) {
        try {
            val arr = JSONArray()
            for (snippet in list) {
                arr.put(
                    JSONObject().apply {
                        put("id", snippet.id)
                        put("prefix", snippet.prefix)
                        put("body", snippet.body)
                        put("description", snippet.description)
                        put("language", snippet.language)
                    }
                )
            }
            // Overwrites the whole file with two-space-indented JSON. Any exception is swallowed,
            // so memory and disk can differ afterwards.
            snippetsFile.writeText(arr.toString(2))
        } catch (e: Exception) {
            // Write failures are ignored
        }
    }

    /**
     * Returns the first snippet whose prefix matches the word before the cursor exactly
     * and whose language is "ALL" or the current language (case-insensitive).
     */
    fun findMatchingSnippet(wordBeforeCursor: String, currentLanguage: String): CodeSnippet? {
        // Blank input returns null before the scan, so a snippet with an empty prefix never
        // matches.
        if (wordBeforeCursor.isBlank()) return null
        // The prefix must match case-sensitively, while the language ignores case, except "ALL",
        // which must match exactly. For example, prefix "fn" with language "kotlin" matches
        // current language "Kotlin", but not the word "FN".
        return _snippets.value.find { snippet ->
            snippet.prefix.equals(wordBeforeCursor, ignoreCase = false) &&
            (snippet.language == "ALL" || snippet.language.equals(currentLanguage, ignoreCase = true))
        }
    }
}
