/*
 * Merges AI-produced code into an existing file's text and reports the outcome as a
 * PatchApplyResult. applyPatch normalizes CRLF to LF and then tries one strategy, in a fixed
 * order: a new file, SEARCH/REPLACE hunks, unified diff hunks (turned into search/replace hunks),
 * a full replacement, or a surgical merge of snippet chunks split at omission placeholders. Each
 * strategy edits a local working copy, and every failure path shown returns the normalized
 * existing text with success false. The object keeps no mutable state between calls, only
 * precompiled regexes and a tag-name set.
 */
package dev.sydenix.opencodex.data.ai

object AiCodePatcher {

    /**
     * Matches a whole line of 3 to 12 '<' characters, optionally followed by SEARCH, OLD, FIND or
     * ORIGINAL in any case, with whitespace allowed around them; e.g. "<<<<<<< SEARCH" and a bare
     * "<<<" both match.
     */
    private val SEARCH_MARKER_REGEX = Regex("^\\s*<{3,12}\\s*(?:SEARCH|OLD|FIND|ORIGINAL)?\\s*$", RegexOption.IGNORE_CASE)
    /**
     * Lines matching this separate the search text from the replacement text, both in
     * isPatchFormat and in parseSearchReplaceHunks.
     */
    private val DIVIDER_MARKER_REGEX = Regex("")
    /**
     * The closing counterpart of the search marker: 3 to 12 '>' characters, optionally followed by
     * REPLACE, NEW or UPDATED; e.g. ">>>>>>> REPLACE" matches.
     */
    private val REPLACE_MARKER_REGEX = Regex("^\\s*>{3,12}\\s*(?:REPLACE|NEW|UPDATED)?\\s*$", RegexOption.IGNORE_CASE)
    /**
     * A matching line opens a unified-diff hunk, and the hunk body runs until the next matching
     * line.
     */
    private val UNIFIED_HUNK_HEADER_REGEX = Regex("")
    private val OMISSION_LINE_REGEX = Regex(
        "^\\s*(?://|#|/\\*|<!--)?\\s*(?:\\.\\.\\.|…)\\s*(?:existing|rest|remaining|other|unchanged|more|code|html|css|js|snip|omit).*?(?:\\*/|-->)?\\s*$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Used alongside OMISSION_LINE_REGEX at every call site: a line matching either one counts as
     * a placeholder for omitted code.
     */
    private val BARE_ELLIPSIS_COMMENT_REGEX = Regex("")
    /**
     * Element names whose opening tag findHtmlElements treats as a complete element with no
     * closing tag, the same way it treats a tag ending in "/".
     */
    private val VOID_HTML_TAGS = setOf(
        "area", "base", "", "col", "embed", "", "img", "input", "link", "meta", "param", "source", "track", "",
    )

    /**
     * The three SEARCH/REPLACE markers are only checked for presence anywhere in the text, not for
     * order. A true result therefore does not promise that parseSearchReplaceHunks will find a
     * complete hunk.
     */
    fun isPatchFormat(code: String): Boolean {
        val normalized = code.replace("\r\n", "\n")
        val lines = normalized.lines()
        val hasSearchReplace = lines.any { SEARCH_MARKER_REGEX.matches(it) } &&
            lines.any { DIVIDER_MARKER_REGEX.matches(it) } &&
            lines.any { REPLACE_MARKER_REGEX.matches(it) }
        if (hasSearchReplace) return true
        return lines.any { UNIFIED_HUNK_HEADER_REGEX.matches(it) }
    }

    /**
     * Strategy order matters: SEARCH/REPLACE is tried before unified diff, so text with both kinds
     * of markers is handled only as SEARCH/REPLACE. Whatever those two strategies return, success
     * or failure, is returned directly with no fallback to the later strategies.
     */
    fun applyPatch(existingContent: String?, aiCode: String, filePath: String = ""): PatchApplyResult {
        // Used only in messages; e.g. "src/app/Main.kt" gives "Main.kt", and a blank path gives
        // "file". filePath itself is passed on for extension checks.
        val fileName = filePath.substringAfterLast('/').ifBlank { "file" }
        // Normalizing here and on the existing text keeps literal indexOf matches and character
        // offsets consistent when one side uses CRLF.
        val normalizedAi = aiCode.replace("\r\n", "\n")

        // 1. If it's a new file (existing is null or blank)
        if (existingContent.isNullOrBlank()) {
            // Strip any markup if it accidentally produced SEARCH/REPLACE
            val hunks = parseSearchReplaceHunks(normalizedAi)
            // With no usable existing content, parsed hunks contribute only their replace
            // sections, joined by newlines, and their search sections are dropped; otherwise the
            // AI text is used as-is. A whitespace-only existing file also takes this path.
            val finalText = if (hunks.isNotEmpty()) hunks.joinToString("\n") { it.replace } else normalizedAi
            return PatchApplyResult(
                success = true,
                mergedContent = finalText,
                editKind = EditKind.NEW_FILE,
                message = "Created $fileName",
                hunksApplied = 1,
            )
        }

        // existingContent is known non-null here because of the isNullOrBlank check above.
        val normalizedExisting = existingContent.replace("\r\n", "\n")

        // 2. SEARCH/REPLACE blocks
        val searchReplaceHunks = parseSearchReplaceHunks(normalizedAi)
        // Any complete hunk decides the strategy, even if every hunk later fails to match.
        if (searchReplaceHunks.isNotEmpty()) {
            return applySearchReplaceHunks(normalizedExisting, searchReplaceHunks, fileName)
        }

        // 3. Unified Diff
        if (normalizedAi.lines().any { UNIFIED_HUNK_HEADER_REGEX.matches(it) }) {
            // The diff path is chosen as soon as a single hunk header line appears anywhere in the
            // AI text.
            return applyUnifiedDiff(normalizedExisting, normalizedAi, fileName)
        }

        // 4. If it's a full replacement and not a partial edit
        if (!isLikelyPartialEdit(normalizedExisting, normalizedAi, filePath)) {
            // The AI text becomes the whole file only when none of the partial-edit heuristics
            // fired.
            return PatchApplyResult(
                success = true,
                mergedContent = normalizedAi,
                editKind = EditKind.FULL_REPLACEMENT,
                message = "Updated $fileName",
                hunksApplied = 1,
            )
        }

        // 5. Otherwise, it's a partial snippet. Try surgical merge.
        return applySurgicalMerge(normalizedExisting, normalizedAi, filePath, fileName)
    }

    /**
     * Collects the lines after a search marker up to a divider, then the lines up to a replace
     * marker. A hunk is kept only when all three markers appear in that order. Lines outside hunks
     * are ignored. E.g. a search marker, "a", a divider, "b" and a replace marker give search "a"
     * and replace "b".
     */
    private fun parseSearchReplaceHunks(code: String): List<SearchReplaceHunk> {
        val lines = code.lines()
        val hunks = mutableListOf<SearchReplaceHunk>()
        var i = 0
        while (i < lines.size) {
            if (SEARCH_MARKER_REGEX.matches(lines[i])) {
                i++
                val searchLines = mutableListOf<String>()
                while (i < lines.size && !DIVIDER_MARKER_REGEX.matches(lines[i])) {
                    searchLines += lines[i]
                    i++
                }
                // A search marker with no divider after it leaves the inner loop at the end of the
                // input, so nothing more can be parsed.
                if (i >= lines.size) break
                i++ // skip divider

                val replaceLines = mutableListOf<String>()
                while (i < lines.size && !REPLACE_MARKER_REGEX.matches(lines[i])) {
                    replaceLines += lines[i]
                    i++
                }

                // If the text ends before a replace marker, the collected search and replace lines
                // are discarded.
                if (i < lines.size && REPLACE_MARKER_REGEX.matches(lines[i])) {
                    hunks += SearchReplaceHunk(
                        search = searchLines.joinToString("\n"),
                        replace = replaceLines.joinToString("\n"),
                    )
                }
            }
            // After a hunk this steps past its replace marker; otherwise it steps past a line that
            // is not a search marker.
            i++
        }
        return hunks
    }

    /**
     * Hunks are applied in order, and each one searches the text produced by the earlier ones. The
     * result is all-or-nothing: the first hunk that is empty or cannot be located returns the
     * original existing text, discarding the hunks already applied.
     */
    private fun applySearchReplaceHunks(existing: String, hunks: List<SearchReplaceHunk>, fileName: String): PatchApplyResult {
        var working = existing
        var applied = 0

        hunks.forEachIndexed { index, hunk ->
            val search = hunk.search
            // hunk.replace may be empty, which deletes the matched text.
            val replace = hunk.replace
            // indexOf with an empty string returns 0, so an empty search would silently insert at
            // the top of the file; it is rejected instead.
            if (search.isEmpty()) {
                return PatchApplyResult(
                    success = false,
                    mergedContent = existing,
                    editKind = EditKind.UNANCHORED_SNIPPET,
                    message = "Empty SEARCH block #${index + 1} for $fileName; existing file preserved.",
                )
            }

            // Try exact/literal match first
            val exactIdx = working.indexOf(search)
            if (exactIdx != -1) {
                // Only the first occurrence is replaced; e.g. working "a b a" with search "a" and
                // replace "c" gives "c b a".
                working = working.substring(0, exactIdx) + replace + working.substring(exactIdx + search.length)
                applied++
                return@forEachIndexed
            }

            // Fallback: line-by-line indentation-agnostic matching
            val patchedByLines = replaceLinesFuzzy(working, search.lines(), replace.lines())
            if (patchedByLines == null) {
                return PatchApplyResult(
                    success = false,
                    mergedContent = existing,
                    editKind = EditKind.UNANCHORED_SNIPPET,
                    message = "Could not locate SEARCH block #${index + 1}$fileName — existing file preserved.",
                )
            }
            working = patchedByLines
            applied++
        }

        // hunksApplied here always equals hunks.size, since any failing hunk returns early.
        return PatchApplyResult(
            success = true,
            mergedContent = working,
            editKind = EditKind.SEARCH_REPLACE_PATCH,
            message = "Applied $applied surgical patch${if (applied == 1) "" else ""}$fileName",
            hunksApplied = applied,
        )
    }

    /**
     * '-' lines go to the search side, '+' lines to the replace side, and ' ' context lines and
     * untagged empty lines go to both. The numbers in the hunk header are ignored: placement comes
     * from text matching in applySearchReplaceHunks. E.g. the lines " a", "-b", "+c" give search
     * "a\nb" and replace "a\nc".
     */
    private fun applyUnifiedDiff(existing: String, diffText: String, fileName: String): PatchApplyResult {
        val lines = diffText.lines()
        val hunks = mutableListOf<SearchReplaceHunk>()
        var i = 0
        while (i < lines.size) {
            if (UNIFIED_HUNK_HEADER_REGEX.matches(lines[i])) {
                i++
                val oldLines = mutableListOf<String>()
                val newLines = mutableListOf<String>()
                // A hunk body also ends at the first non-empty line with no diff prefix (the else
                // branch breaks); the outer loop then skips that line.
                while (i < lines.size && !UNIFIED_HUNK_HEADER_REGEX.matches(lines[i])) {
                    val line = lines[i]
                    // "---" is a file header only when "+++" follows it; otherwise it is a removed
                    // line whose text starts with "--".
                    val isFileHeader = (line.startsWith("---") && lines.getOrNull(i + 1)?.startsWith("+++") == true) ||
                        (line.startsWith("+++") && lines.getOrNull(i - 1)?.startsWith("---") == true)
                    // Covers the "\ No newline at end of file" marker, which is not content on
                    // either side.
                    if (isFileHeader || line.startsWith("\\ No newline")) {
                        i++
                        continue
                    }
                    when {
                        line.startsWith("-") -> oldLines += line.substring(1)
                        line.startsWith("+") -> newLines += line.substring(1)
                        line.startsWith(" ") -> {
                            val content = line.substring(1)
                            oldLines += content
                            newLines += content
                        }
                        // Tolerate untagged empty lines as context
                        line.isEmpty() -> {
                            oldLines += ""
                            newLines += ""
                        }
                        else -> break
                    }
                    i++
                }
                // A hunk with removals but no additions gets an empty replace, which deletes the
                // matched lines' text.
                if (oldLines.isNotEmpty()) {
                    hunks += SearchReplaceHunk(
                        search = oldLines.joinToString("\n"),
                        replace = newLines.joinToString("\n"),
                    )
                } else if (newLines.isNotEmpty()) {
                    // Added lines with no context have no place to go: the patch fails rather than
                    // drop them.
                    return PatchApplyResult(
                        success = false,
                        mergedContent = existing,
                        editKind = EditKind.UNANCHORED_SNIPPET,
                        message = "A diff hunk for $fileName adds lines without context; existing file preserved.",
                    )
                }
            } else {
                i++
            }
        }

        // Reached when no hunk header exists or every hunk was empty.
        if (hunks.isEmpty()) {
            return PatchApplyResult(
                success = false,
                mergedContent = existing,
                editKind = EditKind.UNANCHORED_SNIPPET,
                message = "No valid diff hunks found for $fileName; existing file preserved.",
            )
        }

        val res = applySearchReplaceHunks(existing, hunks, fileName)
        // Failed results keep the UNANCHORED_SNIPPET kind set by applySearchReplaceHunks.
        return if (res.success) res.copy(editKind = EditKind.UNIFIED_DIFF_PATCH) else res
    }

    /**
     * Returns true at the first heuristic that fires: a placeholder line, a missing root tag in
     * markup, a missing package line, or a large size drop. A false result lets applyPatch
     * overwrite the whole file with the AI text.
     */
    private fun isLikelyPartialEdit(existing: String, aiCode: String, filePath: String): Boolean {
        val aiLines = aiCode.lines()
        val existingLines = existing.lines()

        // Explicit placeholder comments => always partial snippet needing merge
        if (aiLines.any { OMISSION_LINE_REGEX.matches(it) || BARE_ELLIPSIS_COMMENT_REGEX.matches(it) }) {
            return true
        }

        // E.g. "index.HTML" gives "html", and a path with no dot gives the default.
        val ext = filePath.substringAfterLast('.', "").lowercase()
        // Existing text with a doctype or an <html tag counts as markup whatever the extension.
        val isMarkup = ext in setOf("html", "", "", "xml", "svg") ||
            existing.contains("<!doctype", ignoreCase = true) ||
            existing.contains("<html", ignoreCase = true)
        if (isMarkup) {
            val existingHasRoot = existing.contains("<html", true) ||
                existing.contains("<!doctype", true) ||
                existing.contains("<body", true)
            val aiHasRoot = aiCode.contains("<html", true) ||
                aiCode.contains("<!doctype", true) ||
                aiCode.contains("<body", true)
            // E.g. the existing file has <body> but the AI returned only a <div> block, so the AI
            // text is treated as a fragment.
            if (existingHasRoot && !aiHasRoot) return true
        }

        if (ext == "" || ext == "java") {
            val existingHasPackage = existingLines.any { it.trimStart().startsWith("package ") }
            val aiHasPackage = aiLines.any { it.trimStart().startsWith("package ") }
            // Applies only to files with more than 8 lines, and only for the extensions checked
            // above: a longer file that loses its package line is taken as a partial edit.
            if (existingHasPackage && !aiHasPackage && existingLines.size > 8) return true
        }

        // Significant length drop without replacement
        if (existingLines.size > 10 && aiLines.size < existingLines.size * 0.55 && aiCode.length < existing.length * 0.6) {
            // Fires when the existing file has more than 10 lines and the AI text has under 55% of
            // its lines and under 60% of its characters. E.g. 40 lines and 2000 chars against 20
            // lines and 1100 chars fires, but 23 lines does not (23 is not below 22).
            return true
        }

        return false
    }

    /**
     * Unlike the SEARCH/REPLACE path, this is best-effort: chunks that find no anchor are skipped
     * and the others kept, with each chunk merging into the result of the previous ones. Only when
     * no chunk applies is the original text returned.
     */
    private fun applySurgicalMerge(
        existing: String,
        aiCode: String,
        filePath: String,
        fileName: String,
    ): PatchApplyResult {
        val chunks = splitIntoChunksAroundOmissions(aiCode)
        // Empty when the AI text is nothing but placeholder lines and blanks.
        if (chunks.isEmpty()) {
            return PatchApplyResult(
                success = false,
                mergedContent = existing,
                editKind = EditKind.UNANCHORED_SNIPPET,
                message = "AI response contained only placeholders for $fileName; existing file preserved.",
            )
        }

        var working = existing
        var appliedCount = 0

        for (chunk in chunks) {
            // A chunk already present verbatim returns the text unchanged but still counts as
            // applied.
            val merged = mergeSingleSnippetChunk(working, chunk, filePath)
            if (merged != null) {
                working = merged
                appliedCount++
            }
        }

        // Both success branches carry the same data; only the message differs between merging
        // every chunk and merging some of them.
        return when {
            appliedCount > 0 && appliedCount == chunks.size -> PatchApplyResult(
                success = true,
                mergedContent = working,
                editKind = EditKind.SURGICAL_MERGE,
                message = "Merged $appliedCount surgical edit${if (appliedCount == 1) "" else ""} into $fileName (existing file preserved)",
                hunksApplied = appliedCount,
            )
            // Unmatched chunks are left out of the merged text; only the message shows how many of
            // the total were merged.
            appliedCount > 0 -> PatchApplyResult(
                success = true,
                mergedContent = working,
                editKind = EditKind.SURGICAL_MERGE,
                message = "Merged $appliedCount${chunks.size} edit(s) into $fileName (existing file preserved)",
                hunksApplied = appliedCount,
            )
            else -> PatchApplyResult(
                success = false,
                mergedContent = existing,
                editKind = EditKind.UNANCHORED_SNIPPET,
                message = "Blocked overwriting $fileName because AI returned a partial snippet without a clear anchor. " +
                    "Use 'Insert at Cursor' or ask AI for a SEARCH/REPLACE patch.",
            )
        }
    }

    /**
     * Placeholder lines act as separators and are discarded; each run between them is trimmed and
     * kept only if non-blank. E.g. "a\n// ... existing code\nb" gives ["a", "b"]. The trim also
     * removes the first line's leading indentation, which the later reindent steps then treat as
     * zero.
     */
    private fun splitIntoChunksAroundOmissions(code: String): List<String> {
        val chunks = mutableListOf<String>()
        val current = mutableListOf<String>()
        for (line in code.lines()) {
            if (OMISSION_LINE_REGEX.matches(line) || BARE_ELLIPSIS_COMMENT_REGEX.matches(line)) {
                val joined = current.joinToString("\n").trim()
                if (joined.isNotBlank()) chunks += joined
                current.clear()
            } else {
                current += line
            }
        }
        val tail = current.joinToString("\n").trim()
        if (tail.isNotBlank()) chunks += tail
        return chunks
    }

    /**
     * Tries the strategies in a fixed order and returns the first non-null result, or null when
     * none can place the chunk.
     */
    private fun mergeSingleSnippetChunk(existing: String, chunk: String, filePath: String): String? {
        val trimmedChunk = chunk.trim()
        if (trimmedChunk.isEmpty()) return null

        // Case 0: The chunk is already exactly in the file
        if (existing.contains(trimmedChunk)) {
            // The file already contains the change, so it is returned unchanged.
            return existing
        }

        // Case 1: boundary-line anchor replacement
        val boundary = matchByBoundaryLines(existing, chunk)
        // Boundary anchoring comes first because it works for any language.
        if (boundary != null) return boundary

        // Case 2: HTML element match & replace
        if (trimmedChunk.startsWith("<") && trimmedChunk.contains(">")) {
            // Only chunks that start with a tag reach the HTML matcher.
            val htmlMatch = matchAndReplaceHtmlElement(existing, trimmedChunk)
            if (htmlMatch != null) return htmlMatch
        }

        // Case 3: CSS selector match & replace
        val ext = filePath.substringAfterLast('.', "").lowercase()
        // True for the listed extensions, or for a chunk that does not start with '<', fits the
        // pattern, and goes into a file with a <style block or one of those extensions.
        val isCssLike = ext in setOf("css", "", "less") ||
            (!trimmedChunk.startsWith("<") && Regex("").matches(trimmedChunk) &&
                (existing.contains("<style", true) || ext in setOf("css", "", "less")))
        if (isCssLike) {
            val cssMatch = matchAndReplaceCssRules(existing, trimmedChunk)
            if (cssMatch != null) return cssMatch
        }

        // Case 4: Code method/class definition match & replace
        val codeSymbolMatch = matchAndReplaceCodeDeclaration(existing, trimmedChunk)
        // Last resort: it replaces a whole declaration found by keyword and name.
        if (codeSymbolMatch != null) return codeSymbolMatch

        return null
    }

    /**
     * The chunk's first and last non-blank lines act as anchors. The first must occur exactly once
     * in the file (compared trimmed), and the end is the nearest line after it equal to the
     * trimmed last line. That span is replaced by the chunk, reindented to the start line's
     * indentation.
     */
    private fun matchByBoundaryLines(existing: String, chunk: String): String? {
        val chunkLines = chunk.lines().dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
        // One line cannot give two distinct anchors.
        if (chunkLines.size < 2) return null

        val firstTrimmed = chunkLines.first().trim()
        val lastTrimmed = chunkLines.last().trim()
        if (firstTrimmed.length < 4 || lastTrimmed.length < 3) return null
        // Short or generic first lines such as "{" or "<div>" would match in too many places to
        // anchor reliably.
        if (setOf("{", "}", "<div>", "</div>", "<span>", "</span>").contains(firstTrimmed)) return null

        val existingLines = existing.lines()
        val startIndices = existingLines.indices.filter { existingLines[it].trim() == firstTrimmed }
        // Zero or several matches for the first line make the location ambiguous, so the chunk is
        // left for the other strategies.
        if (startIndices.size != 1) return null

        val startIdx = startIndices.first()
        val searchFrom = startIdx + 1
        val searchTo = (startIdx + chunkLines.size + 25).coerceAtMost(existingLines.lastIndex)

        // If the start is the file's last line, the range is empty and the method returns null.
        val endIndices = (searchFrom..searchTo).filter { existingLines[it].trim() == lastTrimmed }
        if (endIndices.isEmpty()) return null

        val endIdx = endIndices.first()
        // Only the existing start line's leading spaces and tabs are used as the new base
        // indentation.
        val baseIndent = existingLines[startIdx].takeWhile { it == ' ' || it == '\t' }

        val reindented = reindentLines(chunkLines, baseIndent)

        val result = mutableListOf<String>()
        result.addAll(existingLines.subList(0, startIdx))
        result.addAll(reindented)
        // Lines after the matched end line are kept unchanged.
        if (endIdx + 1 < existingLines.size) {
            result.addAll(existingLines.subList(endIdx + 1, existingLines.size))
        }
        return result.joinToString("\n")
    }

    /**
     * Takes the snippet's first opening tag and scores every element of that tag in the file by
     * id, name, type, class overlap and text. It replaces the best-scoring element's span with the
     * snippet, reindented. A replacement needs a positive score, or the file must have only one
     * element of that tag.
     */
    private fun matchAndReplaceHtmlElement(existing: String, snippet: String): String? {
        val snippetOpenTagRegex = Regex("")
        val openTagMatch = snippetOpenTagRegex.find(snippet) ?: return null
        val tagName = openTagMatch.groupValues[1].lowercase()
        val snippetOpenAttrs = openTagMatch.groupValues[2]

        // Find all tags of the same type in existing
        val candidates = findHtmlElements(existing, tagName)
        // No element of the snippet's tag exists in the file, so there is nothing to replace.
        if (candidates.isEmpty()) return null

        val snippetId = extractHtmlAttr(snippetOpenAttrs, "")
        val snippetName = extractHtmlAttr(snippetOpenAttrs, "name")
        val snippetType = extractHtmlAttr(snippetOpenAttrs, "type")
        // An absent class attribute gives an empty set, which adds no class score below.
        val snippetClasses = extractHtmlAttr(snippetOpenAttrs, "class")?.split(Regex(""))?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
        val snippetInnerText = stripHtmlTags(snippet).trim().lowercase()

        var bestCandidate: HtmlElementSpan? = null
        // Starting at Int.MIN_VALUE makes the first candidate always the initial best.
        var bestScore = Int.MIN_VALUE

        for (cand in candidates) {
            var score = 0
            val candAttrs = cand.attrs
            val candId = extractHtmlAttr(candAttrs, "")
            val candName = extractHtmlAttr(candAttrs, "name")
            val candType = extractHtmlAttr(candAttrs, "type")
            val candClasses = extractHtmlAttr(candAttrs, "class")?.split(Regex(""))?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
            val candInnerText = stripHtmlTags(cand.fullText).trim().lowercase()

            // A snippet attribute that differs from, or is absent on, the candidate costs points.
            // E.g. snippet name q and type text against a candidate with both gives 60+35=95, and
            // against a candidate with name x gives -15+35=20.
            if (snippetId != null) {
                if (snippetId == candId) score += 100 else score -= 30
            }
            if (snippetName != null) {
                if (snippetName == candName) score += 60 else score -= 15
            }
            if (snippetType != null) {
                if (snippetType.equals(candType, true)) score += 35 else score -= 10
            }

            // Each shared class adds 25 with no penalty for non-shared ones, and only when both
            // sides have classes.
            if (snippetClasses.isNotEmpty() && candClasses.isNotEmpty()) {
                val intersection = snippetClasses.intersect(candClasses)
                score += intersection.size * 25
            }

            // Match text contents if provided in snippet
            if (snippetInnerText.isNotEmpty() && candInnerText.isNotEmpty()) {
                if (snippetInnerText == candInnerText) {
                    score += 50
                } else if (candInnerText.contains(snippetInnerText) || snippetInnerText.contains(candInnerText)) {
                    score += 25
                }
            }

            // Boost if only one element of this type exists in the file (fallback uniqueness)
            if (candidates.size == 1) {
                // With a single candidate, every candidate's score gets this bonus, so it never
                // changes the ranking.
                score += 10
            }

            // The strict comparison keeps the earliest element among equal scores.
            if (score > bestScore) {
                bestScore = score
                bestCandidate = cand
            }
        }

        // A lone candidate is used even with a negative score, e.g. when its id differs from the
        // snippet's.
        if (bestCandidate != null && (bestScore > 0 || candidates.size == 1)) {
            // Offset of the start of the line holding the element, or 0 on the first line.
            val baseIndentStart = existing.lastIndexOf('\n', bestCandidate.startIndex).let {
                if (it == -1) 0 else it + 1
            }
            // Only the leading whitespace before the element on its line counts; e.g. "    <div>"
            // gives four spaces.
            val baseIndent = existing.substring(baseIndentStart, bestCandidate.startIndex).takeWhile { it == ' ' || it == '\t' }
            // trimStart drops the first line's indent because the text before startIndex already
            // supplies it.
            val reindentedSnippet = reindentLines(snippet.lines(), baseIndent).joinToString("\n").trimStart()

            return existing.substring(0, bestCandidate.startIndex) +
                reindentedSnippet +
                existing.substring(bestCandidate.endIndex)
        }

        return null
    }

    /**
     * Tokenizes tags with a regex (group 1 is the closing slash, 2 the name, 3 the attributes).
     * For each opening tag of the target name, it walks forward counting nesting of same-name tags
     * until the matching closing tag. Self-closing and void tags form single-tag spans. An opening
     * tag with no matching close produces no span.
     */
    private fun findHtmlElements(html: String, targetTag: String): List<HtmlElementSpan> {
        val results = mutableListOf<HtmlElementSpan>()
        val tagRegex = Regex("")
        val matches = tagRegex.findAll(html).toList()

        var idx = 0
        while (idx < matches.size) {
            val m = matches[idx]
            val isClosing = m.groupValues[1] == "/"
            val name = m.groupValues[2].lowercase()
            val attrs = m.groupValues[3]

            if (!isClosing && name == targetTag) {
                // A trailing "/" in the attributes or a void tag name means the element has no
                // separate closing tag.
                val selfClosing = attrs.trimEnd().endsWith("/") || VOID_HTML_TAGS.contains(name)
                if (!selfClosing) {
                    // Find matching closing tag
                    var depth = 1
                    var j = idx + 1
                    var foundEnd = -1
                    while (j < matches.size) {
                        val inner = matches[j]
                        val innerClosing = inner.groupValues[1] == "/"
                        val innerName = inner.groupValues[2].lowercase()
                        val innerSelfClose = inner.groupValues[3].trimEnd().endsWith("/") || VOID_HTML_TAGS.contains(innerName)

                        // Only same-named tags change the depth; e.g. <div><div></div></div> goes
                        // 1, 2, 1, 0 and ends at the outer close.
                        if (innerName == targetTag) {
                            if (innerClosing) {
                                depth--
                                if (depth == 0) {
                                    // Exclusive end offset, just past the closing tag's last
                                    // character.
                                    foundEnd = inner.range.last + 1
                                    break
                                }
                            } else if (!innerSelfClose) {
                                depth++
                            }
                        }
                        j++
                    }
                    if (foundEnd != -1) {
                        results += HtmlElementSpan(
                            startIndex = m.range.first,
                            endIndex = foundEnd,
                            tagName = name,
                            attrs = attrs,
                            fullText = html.substring(m.range.first, foundEnd),
                        )
                        // Together with idx++ below, scanning resumes after the closing tag, so
                        // same-name elements nested inside are not reported separately.
                        idx = j // jump to j
                    }
                } else {
                    // self closing or void element
                    results += HtmlElementSpan(
                        startIndex = m.range.first,
                        endIndex = m.range.last + 1,
                        tagName = name,
                        attrs = attrs,
                        fullText = m.value,
                    )
                }
            }
            idx++
        }
        return results
    }

    /**
     * Returns the first non-null of the three capture groups, trimmed, or null when the attribute
     * is absent.
     */
    private fun extractHtmlAttr(attrString: String, attrName: String): String? {
        val regex = Regex("" + attrName + "", RegexOption.IGNORE_CASE)
        val m = regex.find(attrString) ?: return null
        return (m.groups[1] ?: m.groups[2] ?: m.groups[3])?.value?.trim()
    }

    /**
     * The stripped text is only used for scoring comparisons, after trim and lowercasing.
     */
    private fun stripHtmlTags(html: String): String {
        return html.replace(Regex(""), " ").replace(Regex(""), " ")
    }

    /**
     * Each snippet rule (group 1 the selector, group 2 the body) is rebuilt as "selector {body}".
     * It replaces the first existing rule with that selector, or else is inserted before the last
     * </style>. Rules are applied in order on the working copy. Returns null when nothing changed,
     * so an unknown selector in a file with no </style> is not added.
     */
    private fun matchAndReplaceCssRules(existing: String, snippet: String): String? {
        val ruleRegex = Regex("")
        val snippetRules = ruleRegex.findAll(snippet).toList()
        if (snippetRules.isEmpty()) return null

        var working = existing
        var changed = false

        snippetRules.forEach { rule ->
            val selector = rule.groupValues[1].trim()
            // A rule with a blank selector is skipped and does not count as a change.
            if (selector.isBlank()) return@forEach

            val replacementBlock = "$selector {${rule.groupValues[2]}}"
            // Look for the existing rule for this selector in the working string
            val existingRuleRegex = Regex(Regex.escape(selector) + "")
            val match = existingRuleRegex.find(working)
            if (match != null) {
                // Only the first matching rule for the selector is replaced.
                working = working.substring(0, match.range.first) + replacementBlock + working.substring(match.range.last + 1)
                changed = true
            } else {
                // Selector does not exist. Let's append it right before </style> if it exists.
                val closeStyleIdx = working.lastIndexOf("</style>", ignoreCase = true)
                if (closeStyleIdx != -1) {
                    // Each line gets four spaces; e.g. "a {\n}" becomes "    a {\n    }\n".
                    val indentedRule = "    " + replacementBlock.replace("\n", "\n    ") + "\n"
                    working = working.substring(0, closeStyleIdx) + indentedRule + working.substring(closeStyleIdx)
                    changed = true
                }
            }
        }
        return if (changed) working else null
    }

    /**
     * Reads modifiers, keyword and name from the snippet's first non-blank line, then finds the
     * first file line declaring the same keyword and name. It finds that declaration's end by
     * brace counting or by indentation and replaces the whole range with the reindented snippet.
     */
    private fun matchAndReplaceCodeDeclaration(existing: String, snippet: String): String? {
        val firstLine = snippet.lines().firstOrNull { it.isNotBlank() }?.trim() ?: return null

        // Match Kotlin/Java function, class, interface, object, dart/python def
        // Examples:
        // - private fun showSoftwareKeyboard(
        // - fun onCreate()
        // - class MainActivity : ComponentActivity() {
        // - def main():
        // - const styles = StyleSheet.create({
        val declRegex = Regex(
            "^(?:(?:public|private|protected|internal|override|suspend|export|async|default|static|final|open|inline)\\s+)*" +
            "(fun|function|class|object|interface|struct|def|const|val|var|let)\\s+([a-zA-Z_][a-zA-Z0-9_]*)",
        )
        // The regex is anchored and firstLine is trimmed, so the chunk must start with the
        // declaration itself; e.g. "fun foo() {" gives keyword fun and name foo.
        val match = declRegex.find(firstLine) ?: return null
        val keyword = match.groupValues[1]
        val symbolName = match.groupValues[2]

        val existingLines = existing.lines()
        // Escape keyword and symbolName for regex
        val sigRegex = Regex(
            "^\\s*(?:(?:public|private|protected|internal|override|suspend|export|async|default|static|final|open|inline)\\s+)*" +
            Regex.escape(keyword) + "" + Regex.escape(symbolName) + "",
        )

        // The first declaring line in the file is used even if more declarations share the name.
        val matchingLineIndex = existingLines.indexOfFirst { sigRegex.containsMatchIn(it) }
        if (matchingLineIndex == -1) return null

        val baseIndent = existingLines[matchingLineIndex].takeWhile { it == ' ' || it == '\t' }
        val snippetLines = snippet.lines().dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }

        // Reindent snippet lines to match the base indentation
        val reindentedSnippet = reindentLines(snippetLines, baseIndent)

        // Find end of function body / declaration. A declaration line with no brace and a '='
        // outside parentheses has an expression body, which ends by indentation, not at a brace.
        var parenDepth = 0
        // Parenthesis depth skips default values; e.g. "fun f(a: Int = 1) = a" ignores the '='
        // inside the parentheses and finds the outer one.
        val hasExpressionBody = existingLines[matchingLineIndex].any { ch ->
            if (ch == '(') parenDepth++ else if (ch == ')') parenDepth--
            ch == '=' && parenDepth == 0
        }
        var endLineIndex = -1
        // Brace counting is used when the existing declaration line has '{', or when the snippet
        // has '{' and the existing line has no expression body; otherwise indentation decides the
        // end.
        if (keyword != "" && (existingLines[matchingLineIndex].contains("{") || (snippet.contains("{") && !hasExpressionBody))) {
            // Brace counting
            var braceBalance = 0
            var sawBrace = false
            // The end is the first line where at least one '{' has been seen and the balance has
            // dropped back to zero or below.
            for (k in matchingLineIndex until existingLines.size) {
                val s = existingLines[k]
                for (ch in s) {
                    when (ch) {
                        '{' -> { braceBalance++; sawBrace = true }
                        '}' -> braceBalance--
                    }
                }
                if (sawBrace && braceBalance <= 0) {
                    endLineIndex = k
                    break
                }
            }
            // No balanced end was found, so nothing is replaced.
            if (endLineIndex == -1) return null
        } else {
            // Python or no-brace indentation scanning
            val baseIndentLen = baseIndent.length
            // Starts at the declaration line, so a declaration with no indented body replaces only
            // that line.
            endLineIndex = matchingLineIndex
            // Lines indented deeper than the declaration belong to it, blank lines are included
            // provisionally, and the first non-blank line at the same or shallower indentation
            // ends the body. E.g. a def at 0, a body at 4, a blank line, then the next def at 0
            // spans the body and the blank line, and the blank is trimmed off below.
            for (k in (matchingLineIndex + 1) until existingLines.size) {
                val line = existingLines[k]
                if (line.isBlank()) {
                    endLineIndex = k
                    continue
                }
                val lineIndentLen = line.takeWhile { it == ' ' || it == '\t' }.length
                if (lineIndentLen <= baseIndentLen) {
                    break
                }
                endLineIndex = k
            }
            // Trim trailing blank lines from endLineIndex to avoid swallowing trailing separation
            while (endLineIndex > matchingLineIndex && existingLines[endLineIndex].isBlank()) {
                endLineIndex--
            }
        }

        val result = mutableListOf<String>()
        result.addAll(existingLines.subList(0, matchingLineIndex))
        // The snippet's own extent decides what replaces the old declaration, whatever its length.
        result.addAll(reindentedSnippet)
        if (endLineIndex + 1 < existingLines.size) {
            result.addAll(existingLines.subList(endLineIndex + 1, existingLines.size))
        }
        return result.joinToString("\n")
    }

    /**
     * Line-by-line fuzzy search & replace.
     * Trims whitespace on both sides of each line when matching.
     */
    private fun replaceLinesFuzzy(existing: String, searchLines: List<String>, replaceLines: List<String>): String? {
        // The first window where every trimmed file line equals the trimmed search line is
        // replaced. The replacement is shifted by the indentation difference between the file's
        // first matched line and the search's first line.
        val existingLines = existing.lines()
        val trimmedSearch = searchLines.map { it.trim() }
        // A search longer than the file can never match.
        if (trimmedSearch.isEmpty() || trimmedSearch.size > existingLines.size) return null

        // Windows are scanned top to bottom, so the first full match wins.
        for (start in 0..existingLines.size - trimmedSearch.size) {
            var allMatch = true
            for (offset in trimmedSearch.indices) {
                if (existingLines[start + offset].trim() != trimmedSearch[offset]) {
                    allMatch = false
                    break
                }
            }
            if (allMatch) {
                // Determine indentation of the matched location in the file
                val startIndent = existingLines[start].takeWhile { it == ' ' || it == '\t' }
                // Taken from the untrimmed search text, so it reflects how the hunk was indented.
                val searchIndent = searchLines.first().takeWhile { it == ' ' || it == '\t' }

                // Reindent replacement snippet based on relative shift
                val finalReplaceLines = if (startIndent != searchIndent) {
                    // E.g. search "  if (x) {" matched at "        if (x) {" passes source "  "
                    // and target eight spaces, so a replacement line "    y()" becomes ten spaces
                    // plus "y()".
                    reindentLines(replaceLines, startIndent, searchIndent)
                } else {
                    replaceLines
                }

                val result = mutableListOf<String>()
                result.addAll(existingLines.subList(0, start))
                result.addAll(finalReplaceLines)
                // Lines after the matched window are kept unchanged.
                if (start + trimmedSearch.size < existingLines.size) {
                    result.addAll(existingLines.subList(start + trimmedSearch.size, existingLines.size))
                }
                return result.joinToString("\n")
            }
        }
        return null
    }

    /**
     * Strips a source base indent from each line and prefixes the target indent, and blank lines
     * become empty strings. Without an explicit source, the base is the first non-blank line's
     * first minIndent characters, where minIndent is the smallest leading-whitespace count among
     * non-blank lines. E.g. ["  a", "    b"] with target "\t" gives ["\ta", "\t  b"].
     */
    private fun reindentLines(lines: List<String>, targetBaseIndent: String, explicitSourceBaseIndent: String? = null): List<String> {
        val nonBlank = lines.filter { it.isNotBlank() }
        val sourceBaseIndent = explicitSourceBaseIndent ?: run {
            val minIndent = nonBlank.minOfOrNull { it.takeWhile { c -> c == ' ' || c == '\t' }.length }
            if (minIndent != null) {
                // The prefix is taken from the first non-blank line, so with mixed tabs and spaces
                // it may not be a prefix of other lines; those lines go through the fallback
                // below.
                nonBlank.first().take(minIndent)
            } else ""
        }

        return lines.map { line ->
            if (line.isBlank()) return@map ""
            // Fallback example: source base "\t" (one character) and line "    x" give 4-1=3
            // spaces plus "x"; a line indented less than the base gets no extra spaces.
            val relativeIndent = if (sourceBaseIndent.isNotEmpty() && line.startsWith(sourceBaseIndent)) {
                line.removePrefix(sourceBaseIndent)
            } else {
                // Keep any indentation beyond the source base as spaces
                val leadingIndent = line.takeWhile { it == ' ' || it == '\t' }
                " ".repeat((leadingIndent.length - sourceBaseIndent.length).coerceAtLeast(0)) + line.trimStart(' ', '\t')
            }
            // An empty target leaves only the relative indentation.
            targetBaseIndent + relativeIndent
        }
    }
}
