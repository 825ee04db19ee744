// Stand-in for the servers that can't be had here: GitHub's REST API (the calls of data/github and the update check),
// the AI providers' chat and model-list APIs (OpenAI, OpenRouter, Gemini's OpenAI-compatible API, Anthropic, Ollama,
// a custom endpoint) and the update landing page. One local server: HTTPS on 443 for the fixed hosts (stubs/hosts maps
// them to 127.0.0.1; the build makes the certificate), plain HTTP at httpUrl for the hosts that come from settings.
// It keeps its state in memory and answers from its input. It runs no build (every Actions run fails, with a log that
// says so) and has no language model: a chat streams back the user's last message.
package dev.sydenix.opencodex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers GitHub, AI-provider and landing-page requests from in-memory maps: handle routes each
 * exchange by its Host header, then by path, and every write (addRepo, contents PUT, ref POST)
 * goes through commit, which stores a file map under a new id that heads and later reads resolve.
 * Commit ids are SHA-1 of text that includes a counter, so unlike git's they don't follow from
 * content, while blob shas are hashed the way git hashes blobs. start records stop in the system
 * properties, so a later start frees port 443 first.
 */
class StubServer private constructor(httpPort: Int) {
    private class Repo(val owner: String, val name: String, val isPrivate: Boolean, val defaultBranch: String) {
        val heads = mutableMapOf<String, String>() // branch -> commit sha
    }
    private class Run(val repo: String, val file: String, val json: JSONObject, val job: JSONObject, val log: String)

    private val users = mutableMapOf<String, JSONObject>() // token -> profile
    private val repos = mutableMapOf<String, Repo>()
    private val commits = mutableMapOf<String, Map<String, ByteArray>>() // commit sha -> files
    private val runs = mutableListOf<Run>()
    private val releases = mutableMapOf<String, JSONObject>()
    private var lastRelease: JSONObject? = null
    private val keys = mutableMapOf<String, MutableSet<String>>()
    private val models = mutableMapOf<String, MutableList<String>>()
    private var nextId = 1000L
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val https: HttpsServer
    private val http: HttpServer
    /** Base URL of the plain HTTP side: Ollama at /, a custom endpoint under /custom/, the landing page at /update. */
    val httpUrl: String

    init {
        val pw = PASSWORD.toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("stubs.tls.keystore", "target/stubs-tls.p12")).use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pw) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
        for (s in listOf(https, http)) { s.createContext("/") { handle(it) }; s.executor = pool; s.start() }
        httpUrl = "http://127.0.0.1:${http.address.port}"
    }

    private val stopper = Runnable { stop() }

    fun stop() {
        if (System.getProperties().remove(RUNNING, stopper)) { https.stop(0); http.stop(0); pool.shutdownNow() }
    }

    // --- State that tests (and the start command) give the stand-in ---

    /** A GitHub account that signs in with [token]. */
    @Synchronized fun addUser(token: String, login: String, name: String = "", email: String = "", bio: String = "") {
        // Like GitHub, a profile field that is not set is JSON null.
        users[token] = JSONObject().put("login", login).put("name", name.ifEmpty { JSONObject.NULL })
            .put("email", email.ifEmpty { JSONObject.NULL }).put("bio", bio.ifEmpty { JSONObject.NULL })
            .put("avatar_url", "https://avatars.githubusercontent.com/$login").put("followers", 0)
    }

    /** A GitHub repository "owner/name" whose [branch] holds [files] (path to text) in one commit. */
    @Synchronized fun addRepo(ownerRepo: String, files: Map<String, String>, isPrivate: Boolean = false, branch: String = "main") {
        val (owner, name) = ownerRepo.split('/')
        repos[ownerRepo] = Repo(owner, name, isPrivate, branch).apply { heads[branch] = commit(null, "Initial commit", files.mapValues { it.value.toByteArray() }) }
    }

    /** The latest release of [ownerRepo], answered by the releases API and by the landing page (/update). */
    @Synchronized fun addRelease(ownerRepo: String, tag: String, notes: String = "", apkName: String = "app-release.apk") {
        val asset = JSONObject().put("name", apkName).put("browser_download_url", "https://github.com/$ownerRepo/releases/download/$tag/$apkName")
        lastRelease = JSONObject().put("tag_name", tag).put("name", tag).put("body", notes).put("published_at", Instant.now().toString())
            .put("html_url", "https://github.com/$ownerRepo/releases/tag/$tag").put("assets", JSONArray().put(asset))
        releases[ownerRepo] = lastRelease!!
    }

    /** An API key that [provider] accepts: openai, openrouter, gemini, anthropic or custom. */
    @Synchronized fun addKey(provider: String, key: String) { keys.getOrPut(provider) { mutableSetOf() } += key }

    /** Models that [provider] lists and chats with (also ollama). */
    @Synchronized fun addModels(provider: String, vararg ids: String) { models.getOrPut(provider) { mutableListOf() } += ids }

    // --- Requests ---

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body by lazy { ex.requestBody.readBytes().decodeToString() }
        val input by lazy { JSONObject(body.ifBlank { "{}" }) }
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun send(code: Int, bytes: ByteArray, type: String = "application/json") {
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        fun json(code: Int, value: Any) = send(code, value.toString().toByteArray())
        /** Streams [parts] as they are written, one flush each. */
        fun stream(type: String, parts: List<String>) {
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, 0)
            for (p in parts) { ex.responseBody.write(p.toByteArray()); ex.responseBody.flush() }
        }
    }

    @Synchronized private fun handle(ex: HttpExchange) {
        try {
            val c = Call(ex)
            when (ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
                "api.github.com" -> github(c)
                "api.openai.com" -> openAiStyle(c, "openai", known("openai", bearer(c)), 401)
                "openrouter.ai" -> openAiStyle(c, "openrouter", known("openrouter", bearer(c)) || (bearer(c) == null && c.path.endsWith("/models")), 401)
                "generativelanguage.googleapis.com" ->
                    if (c.path == "/v1beta/models") geminiModels(c) else openAiStyle(c, "gemini", known("gemini", bearer(c)), 400)
                "api.anthropic.com" -> anthropic(c)
                else -> when {
                    c.path.startsWith("/api/") -> ollama(c)
                    c.path.startsWith("/custom/") -> custom(c)
                    c.path.startsWith("/update") -> lastRelease?.let { c.json(200, it) } ?: c.json(404, message("No release"))
                    else -> c.json(404, message("Not Found"))
                }
            }
        } catch (e: Exception) {
            runCatching { Call(ex).json(500, message(e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun message(text: String) = JSONObject().put("message", text)

    // --- GitHub ---

    private fun github(c: Call) {
        val token = c.header("Authorization")?.substringAfter(' ')?.trim()
        val user = token?.let { users[it] }
        if (token != null && user == null) return c.json(401, message("Bad credentials"))
        if (c.path == "/user") {
            return if (user == null) c.json(401, message("Requires authentication"))
            else c.json(200, JSONObject(user.toString()).put("public_repos", repos.values.count { it.owner == user.getString("login") && !it.isPrivate }))
        }
        val p = c.path.trim('/').split('/')
        val key = "${p.getOrNull(1)}/${p.getOrNull(2)}"
        if (p.drop(3) == listOf("releases", "latest")) return releases[key]?.let { c.json(200, it) } ?: c.json(404, message("Not Found"))
        val repo = repos[key]?.takeIf { p[0] == "repos" && (!it.isPrivate || user != null) } ?: return c.json(404, message("Not Found"))
        if (c.method != "GET" && user == null) return c.json(401, message("Requires authentication"))
        val rest = p.drop(3)
        when (rest.firstOrNull()) {
            null -> c.json(200, JSONObject().put("name", repo.name).put("full_name", key).put("private", repo.isPrivate)
                .put("owner", JSONObject().put("login", repo.owner)).put("default_branch", repo.defaultBranch)
                .put("description", "").put("stargazers_count", 0).put("html_url", "https://github.com/$key"))
            "zipball" -> {
                // GitHub answers a zipball with a redirect to a download host; here the archive
                // comes straight back with 200.
                val sha = resolve(repo, rest.getOrNull(1)) ?: return c.json(404, message("Not Found"))
                val out = ByteArrayOutputStream()
                ZipOutputStream(out).use { zip ->
                    for ((path, bytes) in commits.getValue(sha)) { zip.putNextEntry(ZipEntry("${repo.owner}-${repo.name}-${sha.take(7)}/$path")); zip.write(bytes) }
                }
                c.send(200, out.toByteArray(), "application/zip")
            }
            "contents" -> if (c.method == "PUT") putContents(c, repo, rest.drop(1).joinToString("/")) else getContents(c, repo, rest.drop(1).joinToString("/"))
            "git" -> refs(c, repo, rest)
            "actions" -> actions(c, repo, key, rest)
            else -> c.json(404, message("Not Found"))
        }
    }

    private fun resolve(repo: Repo, ref: String?): String? =
        repo.heads[if (ref == null || ref == "HEAD") repo.defaultBranch else ref] ?: ref?.takeIf { it in commits }

    private fun blobSha(bytes: ByteArray) = sha1("blob ${bytes.size}\u0000".toByteArray() + bytes)

    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun commit(parent: String?, message: String, files: Map<String, ByteArray>): String {
        val tree = files.entries.sortedBy { it.key }.joinToString("\n") { "${it.key} ${blobSha(it.value)}" }
        return sha1("tree $tree\nparent $parent\nid ${nextId++}\n\n$message".toByteArray()).also { commits[it] = files }
    }

    private fun getContents(c: Call, repo: Repo, path: String) {
        val files = resolve(repo, c.query["ref"])?.let { commits[it] } ?: return c.json(404, message("No commit found for the ref ${c.query["ref"]}"))
        files[path]?.let { bytes ->
            return c.json(200, entry(path, "file", blobSha(bytes)).put("size", bytes.size).put("encoding", "base64")
                .put("content", Base64.getMimeEncoder().encodeToString(bytes)))
        }
        val prefix = if (path.isEmpty()) "" else "$path/"
        val names = files.keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).substringBefore('/') to ('/' in it.removePrefix(prefix)) }.distinct()
        if (names.isEmpty()) return c.json(404, message("Not Found"))
        // Folders get an empty sha here, where GitHub gives the sha of the folder's tree.
        c.json(200, JSONArray(names.map { (n, dir) -> entry(prefix + n, if (dir) "dir" else "file", files[prefix + n]?.let(::blobSha) ?: "") }))
    }

    private fun entry(path: String, type: String, sha: String) = JSONObject().put("name", path.substringAfterLast('/')).put("path", path).put("type", type).put("sha", sha)

    private fun putContents(c: Call, repo: Repo, path: String) {
        val body = c.input
        val branch = body.optString("branch").ifBlank { repo.defaultBranch }
        val head = repo.heads[branch] ?: return c.json(404, message("Branch $branch not found"))
        val files = commits.getValue(head)
        val old = files[path]
        if (old != null && !body.has("sha")) return c.json(422, message("Invalid request.\n\n\"sha\" wasn't supplied."))
        if (old != null && body.getString("sha") != blobSha(old)) return c.json(409, message("$path does not match ${body.getString("sha")}"))
        val bytes = Base64.getMimeDecoder().decode(body.getString("content"))
        val sha = commit(head, body.optString("message"), files + (path to bytes))
        repo.heads[branch] = sha
        c.json(if (old == null) 201 else 200, JSONObject().put("content", entry(path, "file", blobSha(bytes)).put("size", bytes.size))
            .put("commit", JSONObject().put("sha", sha).put("message", body.optString("message")).put("html_url", "https://github.com/${repo.owner}/${repo.name}/commit/$sha")))
    }

    private fun refJson(branch: String, sha: String) =
        JSONObject().put("ref", "refs/heads/$branch").put("object", JSONObject().put("sha", sha).put("type", "commit"))

    private fun refs(c: Call, repo: Repo, rest: List<String>) {
        // Only the plural refs path is served, though GitHub also has git/ref/heads/...; any
        // method but POST reads the branch from the segments after refs/<kind>, so a branch can't
        // be moved or deleted.
        if (rest.getOrNull(1) != "refs") return c.json(404, message("Not Found"))
        if (c.method == "POST") {
            val ref = c.input.optString("ref")
            val sha = c.input.optString("sha")
            val branch = ref.removePrefix("refs/heads/")
            return when {
                !ref.startsWith("refs/heads/") || branch.isEmpty() -> c.json(422, message("Reference name is invalid"))
                branch in repo.heads -> c.json(422, message("Reference already exists"))
                sha !in commits -> c.json(422, message("Object does not exist"))
                else -> { repo.heads[branch] = sha; c.json(201, refJson(branch, sha)) }
            }
        }
        val branch = rest.drop(3).joinToString("/")
        repo.heads[branch]?.let { c.json(200, refJson(branch, it)) } ?: c.json(404, message("Not Found"))
    }

    private fun actions(c: Call, repo: Repo, key: String, rest: List<String>) {
        val id = rest.getOrNull(2)?.toLongOrNull()
        val run = runs.find { it.repo == key && it.json.getLong("id") == id }
        when {
            // Unlike GitHub, a dispatch records a run that is already completed and failed, with
            // one job and one failed step, so a client polling for progress sees the end at once.
            rest.getOrNull(1) == "workflows" && rest.getOrNull(3) == "dispatches" && c.method == "POST" -> {
                val file = rest[2]
                val ref = c.input.optString("ref").ifBlank { repo.defaultBranch }
                val sha = repo.heads[ref] ?: return c.json(422, message("No ref found for: $ref"))
                val yaml = commits.getValue(sha)[".github/workflows/$file"]?.decodeToString() ?: return c.json(404, message("Not Found"))
                val runId = nextId++
                val now = Instant.now().toString()
                val json = JSONObject().put("id", runId).put("name", Regex("(?m)^name:\\s*(.+)$").find(yaml)?.groupValues?.get(1)?.trim() ?: file)
                    .put("head_branch", ref).put("head_sha", sha).put("path", ".github/workflows/$file").put("event", "workflow_dispatch")
                    .put("status", "completed").put("conclusion", "failure").put("created_at", now).put("html_url", "https://github.com/$key/actions/runs/$runId")
                val step = JSONObject().put("name", "Set up job").put("number", 1).put("status", "completed").put("conclusion", "failure")
                val job = JSONObject().put("id", nextId++).put("run_id", runId).put("name", "build").put("status", "completed")
                    .put("conclusion", "failure").put("steps", JSONArray().put(step))
                runs += Run(key, file, json, job, "$now ##[error]No runner ran this job: the local GitHub stand-in runs no builds.\n")
                c.send(204, ByteArray(0))
            }
            rest.getOrNull(1) == "workflows" && rest.getOrNull(3) == "runs" -> {
                // Only per_page is honoured; there is no page parameter, so runs past the first
                // page can't be reached.
                val list = runs.filter { it.repo == key && it.file == rest[2] }.reversed().take(c.query["per_page"]?.toIntOrNull() ?: 30)
                c.json(200, JSONObject().put("total_count", list.size).put("workflow_runs", JSONArray(list.map { it.json })))
            }
            rest.getOrNull(1) == "runs" && run != null && rest.getOrNull(3) == "jobs" ->
                c.json(200, JSONObject().put("total_count", 1).put("jobs", JSONArray().put(run.job)))
            rest.getOrNull(1) == "runs" && run != null && rest.getOrNull(3) == "artifacts" ->
                c.json(200, JSONObject().put("total_count", 0).put("artifacts", JSONArray()))
            // GitHub answers a job-log request with a redirect to the log; here the text comes
            // back directly with 200.
            rest.getOrNull(1) == "jobs" && rest.getOrNull(3) == "logs" ->
                runs.find { it.repo == key && it.job.getLong("id") == id }?.let { c.send(200, it.log.toByteArray(), "text/plain") } ?: c.json(404, message("Not Found"))
            else -> c.json(404, message("Not Found"))
        }
    }

    // --- AI providers ---

    private fun bearer(c: Call) = c.header("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun known(provider: String, key: String?) = key != null && key in keys[provider].orEmpty()

    private fun text(content: Any?): String =
        if (content is JSONArray) (0 until content.length()).joinToString("") { content.optJSONObject(it)?.optString("text").orEmpty() } else content?.toString().orEmpty()

    /** The answer: the text of the last user message. */
    private fun lastUserText(messages: JSONArray?): String =
        (messages?.length() ?: 0).downTo(1).map { messages!!.getJSONObject(it - 1) }.firstOrNull { it.optString("role") == "user" }?.let { text(it.opt("content")) }.orEmpty()

    private fun pieces(answer: String) = answer.split(Regex("(?<=\\s)")).filter { it.isNotEmpty() }

    private fun modelList(provider: String) = JSONObject().put("object", "list")
        .put("data", JSONArray(models[provider].orEmpty().map { JSONObject().put("id", it).put("object", "model").put("owned_by", provider) }))

    private fun openAiStyle(c: Call, provider: String, keyOk: Boolean, badKeyStatus: Int, checkModel: Boolean = true) {
        if (!keyOk) return c.json(badKeyStatus, JSONObject().put("error", JSONObject().put("message", "Incorrect API key provided").put("code", "invalid_api_key")))
        if (c.method == "GET" && c.path.endsWith("/models")) return c.json(200, modelList(provider))
        if (c.method != "POST" || !c.path.endsWith("/chat/completions")) return c.json(404, message("Not Found"))
        val model = c.input.optString("model")
        if (checkModel && model !in models[provider].orEmpty()) {
            return c.json(404, JSONObject().put("error", JSONObject().put("message", "The model `$model` does not exist").put("code", "model_not_found")))
        }
        val answer = lastUserText(c.input.optJSONArray("messages"))
        // The non-streamed reply has no id, created time or usage block, which OpenAI's API
        // includes.
        if (!c.input.optBoolean("stream")) {
            val msg = JSONObject().put("role", "assistant").put("content", answer)
            return c.json(200, JSONObject().put("object", "chat.completion").put("model", model)
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", msg).put("finish_reason", "stop"))))
        }
        fun chunk(delta: JSONObject, finish: String?) = "data: " + JSONObject().put("object", "chat.completion.chunk").put("model", model)
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish ?: JSONObject.NULL))) + "\n\n"
        c.stream("text/event-stream", pieces(answer).map { chunk(JSONObject().put("content", it), null) } +
            chunk(JSONObject(), "stop") + "data: [DONE]\n\n")
    }

    private fun geminiModels(c: Call) {
        if (!known("gemini", c.query["key"])) return c.json(400, JSONObject().put("error", JSONObject().put("code", 400).put("message", "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT")))
        c.json(200, JSONObject().put("models", JSONArray(models["gemini"].orEmpty().map {
            JSONObject().put("name", "models/$it").put("displayName", it).put("supportedGenerationMethods", JSONArray().put("generateContent"))
        })))
    }

    private fun anthropic(c: Call) {
        fun error(code: Int, type: String, text: String) = c.json(code, JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", text)))
        // The anthropic-version header, which Anthropic's Messages API requires, is never checked.
        if (!known("anthropic", c.header("x-api-key"))) return error(401, "authentication_error", "invalid x-api-key")
        if (c.method == "GET" && c.path == "/v1/models") {
            return c.json(200, JSONObject().put("has_more", false).put("data", JSONArray(models["anthropic"].orEmpty().map { JSONObject().put("type", "model").put("id", it).put("display_name", it) })))
        }
        if (c.method != "POST" || c.path != "/v1/messages") return error(404, "not_found_error", "Not Found")
        val model = c.input.optString("model")
        if (model !in models["anthropic"].orEmpty()) return error(404, "not_found_error", "model: $model")
        val answer = lastUserText(c.input.optJSONArray("messages"))
        if (!c.input.optBoolean("stream")) {
            return c.json(200, JSONObject().put("type", "message").put("role", "assistant").put("model", model).put("stop_reason", "end_turn")
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", answer))))
        }
        fun event(type: String, data: JSONObject) = "event: $type\ndata: ${data.put("type", type)}\n\n"
        c.stream("text/event-stream", listOf(
            event("message_start", JSONObject().put("message", JSONObject().put("type", "message").put("role", "assistant").put("model", model).put("content", JSONArray()))),
            event("content_block_start", JSONObject().put("index", 0).put("content_block", JSONObject().put("type", "text").put("text", "")))
        ) + pieces(answer).map { event("content_block_delta", JSONObject().put("index", 0).put("delta", JSONObject().put("type", "text_delta").put("text", it))) } + listOf(
            event("content_block_stop", JSONObject().put("index", 0)),
            event("message_delta", JSONObject().put("delta", JSONObject().put("stop_reason", "end_turn"))),
            event("message_stop", JSONObject())
        ))
    }

    private fun ollama(c: Call) {
        val local = models["ollama"].orEmpty()
        if (c.method == "GET" && c.path == "/api/tags") return c.json(200, JSONObject().put("models", JSONArray(local.map { JSONObject().put("name", it).put("model", it) })))
        if (c.method != "POST" || c.path != "/api/chat") return c.json(404, JSONObject().put("error", "not found"))
        val model = c.input.optString("model")
        if (model !in local) return c.json(404, JSONObject().put("error", "model \"$model\" not found, try pulling it first"))
        fun line(content: String, done: Boolean) = JSONObject().put("model", model).put("created_at", Instant.now().toString())
            .put("message", JSONObject().put("role", "assistant").put("content", content)).put("done", done).toString() + "\n"
        val answer = lastUserText(c.input.optJSONArray("messages"))
        if (!c.input.optBoolean("stream", true)) return c.send(200, line(answer, true).toByteArray())
        c.stream("application/x-ndjson", pieces(answer).map { line(it, false) } + line("", true))
    }

    /** A custom endpoint: OpenAI chat JSON, a prompt JSON, any JSON template or a GET query; a key is optional but must be known. */
    private fun custom(c: Call) {
        val key = (bearer(c) ?: c.header("x-api-key") ?: c.query["key"])?.takeIf { it.isNotBlank() }
        if (key != null && !known("custom", key)) return c.json(401, JSONObject().put("error", JSONObject().put("message", "Invalid API key")))
        if (c.path.endsWith("/models") || c.path.endsWith("/chat/completions")) return openAiStyle(c, "custom", true, 401, checkModel = false)
        val prompt = if (c.method == "GET") c.query["prompt"] ?: c.query.values.firstOrNull().orEmpty()
        else c.input.optString("prompt").ifEmpty { c.input.keys().asSequence().map { c.input.opt(it) }.filterIsInstance<String>().firstOrNull() ?: c.body }
        c.json(200, JSONObject().put("response", prompt))
    }

    companion object {
        const val PASSWORD = "changeit"
        private const val RUNNING = "dev.sydenix.opencodex.stubs.running"

        /** Starts the server (HTTPS on 443, HTTP on [httpPort], 0 for a free one); stops one that an earlier sandbox left running. */
        @JvmStatic
        fun start(httpPort: Int = 0): StubServer {
            (System.getProperties()[RUNNING] as? Runnable)?.run()
            return StubServer(httpPort).also { System.getProperties()[RUNNING] = it.stopper }
        }
    }
}
