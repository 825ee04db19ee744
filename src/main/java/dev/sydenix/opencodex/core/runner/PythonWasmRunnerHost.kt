/*
 * Runs Python commands and package installs in a hidden WebView whose embedded page loads Pyodide,
 * a CPython build for WebAssembly. Each public call serializes a JSON payload, passes it to a
 * window entry point through evaluateJavascript, and then waits for the page to report back
 * through the OpenCodexPyBridge interface. Log lines, changed files and the exit code come back
 * that way and are routed to the current run's callbacks, which are held in volatile single-slot
 * fields. A mutex allows only one run at a time, and each run first calls ensureInitialized. For
 * command runs, project text files are copied into the page's /workspace, and any text files the
 * script changes are written back under the project root.
 */
package dev.sydenix.opencodex.core.runner

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance owns one WebView for its lifetime, so the Pyodide interpreter, installed packages
 * and /workspace files persist between calls until the page is loaded again.
 */
class PythonWasmRunnerHost(private val appContext: Context) {
    /**
     * Held for the whole of each public call, because the active* slots below can describe only
     * one run; a second caller suspends until unlock in the finally block.
     */
    private val mutex = Mutex()
    /**
     * Created lazily on the first call and reused afterwards, including when the page has to be
     * loaded again.
     */
    private var webView: WebView? = null
    internal var isHtmlReady = false
    @Volatile private var activeCompletion: CompletableDeferred<Int>? = null
    @Volatile private var activeLogCallback: ((String, String, LogLevel) -> Unit)? = null
    @Volatile private var activeSyncCallback: ((String) -> Unit)? = null

    /**
     * Runs on the main thread because WebView has to be created and driven there; it returns
     * straight away only when a view exists and its page passed the loadPyodide check.
     */
    private suspend fun ensureInitialized(
        onLog: (String, String, LogLevel) -> Unit
    ): WebView {
        return withContext(Dispatchers.Main) {
            webView?.let {
                if (isHtmlReady) return@withContext it
            }

            val loadDeferred = CompletableDeferred<Unit>()
            // When the page is not ready, an existing view is reused: its settings, bridge and
            // clients are set again before the reload.
            val view = (webView ?: WebView(appContext)).also { w ->
                w.settings.javaScriptEnabled = true
                w.settings.domStorageEnabled = true
                w.settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                // The name must match window.OpenCodexPyBridge in HOST_HTML, which every log, sync
                // and finish message goes through.
                w.addJavascriptInterface(PyBridge(), "OpenCodexPyBridge")
                w.webChromeClient = WebChromeClient()
                w.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // The page counts as ready once it has loaded with the CDN script, so a
                        // failed script load makes the next call load the page again. Pyodide
                        // itself is only loaded by the first JS entry point call.
                        w.evaluateJavascript("typeof loadPyodide") { type ->
                            isHtmlReady = type == "\"function\""
                            // The wait is completed whether or not loadPyodide exists, so a failed
                            // script load shows up only in the later entry-point call, with
                            // isHtmlReady left false.
                            if (!loadDeferred.isCompleted) loadDeferred.complete(Unit)
                        }
                    }
                }
                webView = w
            }

            if (!isHtmlReady) {
                onLog("PYTHON", "Loading CPython WebAssembly container...", LogLevel.STEP)
                // Loads the embedded page from a string; onPageFinished then completes
                // loadDeferred.
                view.loadDataWithBaseURL("https://cdn.jsdelivr.net/", HOST_HTML, "text/html", "utf-8", null)
                // On expiry this throws TimeoutCancellationException, which both public callers
                // catch and turn into a failure result.
                withTimeout(20_000L) { loadDeferred.await() }
            }
            return@withContext view
        }
    }

    suspend fun installPackages(
        packages: List<String>,
        onLog: (String, String, LogLevel) -> Unit
    ): Result<Unit> {
        mutex.lock()
        return try {
            val view = ensureInitialized(onLog)
            // Trims names, drops blanks and interpreter or pip names, and removes duplicates; for
            // example ["  numpy ", "pip", "numpy", ""] becomes ["numpy"].
            val filtered = packages.map { it.trim() }
                .filter { it.isNotBlank() && it.lowercase() !in setOf("python", "python3", "pip", "pip3") }
                .distinct()
            val payload = JSONObject().apply {
                put("packages", JSONArray(filtered))
            }.toString()

            // The slots are filled before the script is evaluated, so bridge calls that arrive at
            // once find this run's callbacks; there is no sync callback because installs write no
            // project files.
            val done = CompletableDeferred<Int>()
            activeLogCallback = onLog
            activeCompletion = done
            activeSyncCallback = null

            withContext(Dispatchers.Main) {
                // JSONObject.quote turns the payload into a JS string literal, which the page
                // parses back with JSON.parse; the page installs each package through micropip and
                // calls onFinished with 0 or 1.
                view.evaluateJavascript("window.openCodexInstallPackages(${JSONObject.quote(payload)});", null)
            }
            // Suspends until PyBridge.onFinished completes done.
            val code = withTimeout(180_000L) { done.await() }
            if (code == 0) Result.success(Unit)
            else Result.failure(IllegalStateException("Python package installation exited with code $code"))
        } catch (e: Exception) {
            // A run that timed out may still be working in the page: the next call loads the page
            // again, so its late callbacks never reach a newer run.
            if (e is TimeoutCancellationException) isHtmlReady = false
            Result.failure(e)
        } finally {
            // Clearing the deferred means a late onFinished from a run that timed out completes
            // nothing until the page is loaded again.
            activeCompletion = null
            activeSyncCallback = null
            mutex.unlock()
        }
    }

    suspend fun executePythonCommand(
        rawCommand: String,
        workingDir: File,
        projectRoot: File,
        onLog: (String, String, LogLevel) -> Unit
    ): Int {
        mutex.lock()
        return try {
            // Start time for the elapsed milliseconds shown in the exit log line.
            val t0 = System.currentTimeMillis()
            val view = ensureInitialized(onLog)

            // Read supported file contents to sync to virtual FS
            val filesJson = JSONObject()
            val maxFileBytes = 256 * 1024L  // 256 KiB per file (syncing text files)
            // onEnter always lets the root itself through, so a project whose root folder is named
            // build is still scanned; only subfolders with these names are pruned.
            val skipDirNames = setOf(".git", ".gradle", "build", "node_modules", "__pycache__", ".venv", "venv")

            if (projectRoot.exists() && projectRoot.isDirectory) {
                // take(120) runs after the size filter but before the extension check, so
                // oversized files do not count toward the 120 while files with other extensions
                // do, and fewer than 120 may be sent.
                projectRoot.walkTopDown()
                    .onEnter { dir -> dir == projectRoot || dir.name !in skipDirNames }
                    .filter { it.isFile && it.length() <= maxFileBytes }
                    .take(120)
                    .forEach { f ->
                        val ext = f.extension.lowercase()
                        // The empty string admits files without an extension, such as Makefile.
                        if (ext in setOf("py", "txt", "json", "csv", "md", "yaml", "yml", "toml", "ini", "cfg", "env", "html", "js", "css", "")) {
                            // Keys use forward slashes so the page can join them directly onto
                            // /workspace.
                            val rel = f.relativeTo(projectRoot).path.replace('\\', '/')
                            // A file that cannot be read is skipped without stopping the scan.
                            runCatching { filesJson.put(rel, f.readText(Charsets.UTF_8)) }
                        }
                    }
            }

            // Yields "" when workingDir equals projectRoot, or when relativeTo throws; the page
            // then uses /workspace as its working directory, and it also falls back there when
            // chdir fails.
            val relCwd = runCatching { workingDir.relativeTo(projectRoot).path.replace('\\', '/') }.getOrDefault("")
            val payload = JSONObject().apply {
                put("command", rawCommand.trim())
                put("relCwd", relCwd)
                // The page uses this map in three ways: to mount files, to resolve pip -r
                // requirement files relative to relCwd, and as the baseline for spotting changed
                // files.
                put("files", filesJson)
            }.toString()

            val done = CompletableDeferred<Int>()
            activeLogCallback = onLog
            activeCompletion = done
            // Writes the page's changed files back to disk; a JSON parse error drops the whole
            // batch, and an I/O error partway through leaves earlier files written.
            activeSyncCallback = { modifiedJson ->
                runCatching {
                    val rootPath = projectRoot.canonicalFile.toPath()
                    val modified = JSONObject(modifiedJson)
                    val keys = modified.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Keys containing ".." are skipped outright, before any path check.
                        if (!key.contains("..")) {
                            val file = File(projectRoot, key)
                            val targetPath = runCatching { file.canonicalFile.toPath() }.getOrNull()
                            // The canonical target must lie strictly inside the canonical root:
                            // "src/out.txt" resolves under the root and is written, while a key
                            // that resolves to the root itself or elsewhere is ignored.
                            if (targetPath != null && targetPath != rootPath && targetPath.startsWith(rootPath)) {
                                file.parentFile?.mkdirs()
                                // Overwrites any existing file with the page's UTF-8 text.
                                file.writeText(modified.getString(key), Charsets.UTF_8)
                            }
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // The page splits the command into quote-aware tokens. It handles pip install
                // through micropip, --version, -c, -m or a script path, then mounts the files and
                // runs the code. It turns SystemExit into the exit code, then sends UTF-8 files
                // under 256 KiB that differ from the baseline to onSyncFiles before calling
                // onFinished.
                view.evaluateJavascript("window.openCodexRunPythonCommand(${JSONObject.quote(payload)});", null)
            }

            // onSyncFiles is called before onFinished on the page, so written files are already on
            // disk when the code returns here.
            val code = withTimeout(180_000L) { done.await() }
            val dt = System.currentTimeMillis() - t0
            // Only code 0 is logged as success; any other code, including 2 for usage or
            // missing-script errors, is logged at STDERR level.
            onLog("EXIT", "Python finished with exit code $code (${dt}ms)", if (code == 0) LogLevel.SUCCESS else LogLevel.STDERR)
            code
        } catch (e: Exception) {
            // Every exception, a timeout included, is reported through onLog and mapped to exit
            // code 1.
            if (e is TimeoutCancellationException) isHtmlReady = false
            onLog("ERR", "Python runtime error: ${e.localizedMessage ?: e.javaClass.simpleName}", LogLevel.STDERR)
            1
        } finally {
            activeCompletion = null
            activeSyncCallback = null
            mutex.unlock()
        }
    }

    /**
     * Inner so that its methods read the host's current active* slots at call time; a message
     * arriving while a slot is null is dropped.
     */
    private inner class PyBridge {
        @JavascriptInterface
        fun onLog(tag: String, message: String, levelName: String) {
            // A level name that is not a LogLevel constant falls back to STDOUT instead of
            // throwing into the page.
            val level = runCatching { LogLevel.valueOf(levelName) }.getOrDefault(LogLevel.STDOUT)
            activeLogCallback?.invoke(tag, message, level)
        }

        @JavascriptInterface
        fun onSyncFiles(filesJson: String) {
            activeSyncCallback?.invoke(filesJson)
        }

        @JavascriptInterface
        fun onFinished(exitCode: Int) {
            // complete has no effect on an already completed deferred, so only the first exit code
            // of a run counts.
            activeCompletion?.complete(exitCode)
        }
    }

    /**
     * Every page entry point ends with onFinished, with 0 for success, 1 for an error and 2 for
     * usage or missing-script errors, or a script's own sys.exit status. Without that call, the
     * Kotlin side waits until its timeout.
     */
    companion object {
        // Host page that loads Pyodide and exposes the entry points called from Android
        private val HOST_HTML = """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8" />
<script src="https://cdn.jsdelivr.net/pyodide/v0.26.4/full/pyodide.js"></script>
<script>
let pyodideInstance = null;
let micropipLoaded = false;

function log(tag, msg, level) {
  if (window.OpenCodexPyBridge) {
    window.OpenCodexPyBridge.onLog(tag, String(msg), level);
  }
}

async function ensurePyodide() {
  if (!pyodideInstance) {
    log("PYTHON", "Initializing CPython 3.12 + standard library...", "STEP");
    pyodideInstance = await loadPyodide({
      stdout: (line) => log("OUT", line, "STDOUT"),
      stderr: (line) => log("ERR", line, "STDERR")
    });
    log("PYTHON", "CPython runtime ready.", "SUCCESS");
  }
  return pyodideInstance;
}

async function ensureMicropip(py) {
  if (!micropipLoaded) {
    log("PIP", "Loading micropip package installer...", "STEP");
    await py.loadPackage("micropip");
    micropipLoaded = true;
  }
}

function splitShellArgs(cmd) {
  const tokens = [];
  let cur = '';
  let quote = null;
  for (let i = 0; i < cmd.length; i++) {
    const c = cmd[i];
    if (quote) {
      if (c === quote) quote = null;
      else cur += c;
    } else if (c === '"' || c === "'") {
      quote = c;
    } else if (/\s/.test(c)) {
      if (cur.length > 0) { tokens.push(cur); cur = ''; }
    } else {
      cur += c;
    }
  }
  if (cur.length > 0) tokens.push(cur);
  return tokens;
}

window.openCodexInstallPackages = async function(payloadStr) {
  try {
    const data = JSON.parse(payloadStr);
    const pkgs = data.packages || [];
    const py = await ensurePyodide();
    await ensureMicropip(py);
    if (pkgs.length > 0) {
      const micropip = py.pyimport("micropip");
      for (const pkg of pkgs) {
        log("PIP", "Installing Python package: " + pkg + "...", "INFO");
        await micropip.install(pkg);
        log("PIP", "Successfully installed " + pkg, "SUCCESS");
      }
    } else {
      log("PIP", "Python runtime & pip initialized.", "SUCCESS");
    }
    window.OpenCodexPyBridge.onFinished(0);
  } catch (err) {
    log("ERR", err.message || String(err), "STDERR");
    window.OpenCodexPyBridge.onFinished(1);
  }
};

window.openCodexRunPythonCommand = async function(payloadStr) {
  try {
    const data = JSON.parse(payloadStr);
    const tokens = splitShellArgs(data.command || '');
    const py = await ensurePyodide();

    if (tokens.length === 0) {
      window.OpenCodexPyBridge.onFinished(0);
      return;
    }

    const bin = tokens[0];
    // Handle pip install / python3 -m pip install directly
    if (bin === 'pip' || bin === 'pip3' || (tokens[1] === '-m' && (tokens[2] === 'pip' || tokens[2] === 'pip3'))) {
      const startIdx = (bin === 'pip' || bin === 'pip3') ? 1 : 3;
      const sub = tokens[startIdx];
      if (sub === 'install') {
        const pkgs = [];
        for (let i = startIdx + 1; i < tokens.length; i++) {
          const arg = tokens[i];
          if (arg === '-r' && tokens[i + 1]) {
            const reqText = (data.files || {})[(data.relCwd ? data.relCwd + '/' : '') + tokens[i + 1]];
            if (reqText === undefined) {
              log("ERR", "ERROR: Could not open requirements file: " + tokens[i + 1], "STDERR");
              window.OpenCodexPyBridge.onFinished(1);
              return;
            }
            if (reqText) {
              reqText.split(/\r?\n/).forEach(l => {
                const clean = l.split('#')[0].trim();
                if (clean && !clean.startsWith('-')) pkgs.push(clean);
              });
            }
            i++;
          } else if (!arg.startsWith('-')) {
            pkgs.push(arg);
          }
        }
        await ensureMicropip(py);
        const micropip = py.pyimport("micropip");
        for (const p of pkgs) {
          log("PIP", "Installing " + p + "...", "INFO");
          await micropip.install(p);
          log("PIP", "Installed " + p, "SUCCESS");
        }
        window.OpenCodexPyBridge.onFinished(0);
        return;
      }
    }

    if (tokens[1] === '--version' || tokens[1] === '-V') {
      const ver = py.runPython("import sys; sys.version.split()[0]");
      log("OUT", "Python " + ver + " (OpenCodex CPython)", "STDOUT");
      window.OpenCodexPyBridge.onFinished(0);
      return;
    }

    // Mount workspace files into /workspace
    const FS = py.FS;
    try { FS.mkdir("/workspace"); } catch (_) {}
    const files = data.files || {};
    for (const [relPath, content] of Object.entries(files)) {
      const parts = relPath.split('/');
      let curDir = "/workspace";
      for (let i = 0; i < parts.length - 1; i++) {
        curDir += "/" + parts[i];
        try { FS.mkdir(curDir); } catch (_) {}
      }
      FS.writeFile("/workspace/" + relPath, content, { encoding: "utf8" });
    }

    const cwdPath = data.relCwd ? ("/workspace/" + data.relCwd) : "/workspace";
    try { FS.chdir(cwdPath); } catch (_) { FS.chdir("/workspace"); }

    let codeToRun = "";
    let argv = [];
    if (tokens[1] === '-c' && tokens.length >= 3) {
      codeToRun = tokens[2];
      argv = ['-c', ...tokens.slice(3)];
    } else if (tokens[1] === '-m' && tokens.length >= 3) {
      const modName = tokens[2];
      argv = [modName, ...tokens.slice(3)];
      codeToRun = "import runpy; runpy.run_module('" + modName.replace(/'/g, "\\'") + "', run_name='__main__')";
    } else {
      const scriptArg = tokens[1];
      if (!scriptArg) {
        log("ERR", "Usage: python3 <script.py> | python3 -c \"...\"", "STDERR");
        window.OpenCodexPyBridge.onFinished(2);
        return;
      }
      const normPath = scriptArg.startsWith('/') ? scriptArg : (cwdPath + "/" + scriptArg);
      if (!FS.analyzePath(normPath).exists) {
        log("ERR", "python3: can't open file '" + scriptArg + "': [Errno 2] No such file or directory", "STDERR");
        window.OpenCodexPyBridge.onFinished(2);
        return;
      }
      argv = [scriptArg, ...tokens.slice(2)];
      codeToRun = FS.readFile(normPath, { encoding: "utf8" });
    }

    // Set sys.path and sys.argv cleanly before running
    const argvJson = JSON.stringify(argv);
    py.runPython("import sys, json\nif '/workspace' not in sys.path: sys.path.insert(0, '/workspace')\nsys.argv = json.loads(" + JSON.stringify(argvJson) + ")");
    await py.loadPackagesFromImports(codeToRun);
    // Files that earlier runs left in /workspace join the baseline, so only this run's writes
    // are synced back.
    const updated = {};
    collectModified("/workspace", "");
    Object.assign(files, updated);
    for (const rel of Object.keys(updated)) delete updated[rel];
    // sys.exit ends the script with its status; files written before it or before an error are
    // still synced.
    let exitCode = 0;
    try {
      await py.runPythonAsync(codeToRun);
    } catch (runErr) {
      const rawMsg = (runErr && runErr.message) ? runErr.message : String(runErr);
      const lines = rawMsg.split(/\r?\n/).filter(l => l.trim().length > 0);
      const exit = /^SystemExit(?::\s*(.*))?$/.exec((lines[lines.length - 1] || '').trim());
      const status = exit ? (exit[1] || 'None') : null;
      if (status === 'None') exitCode = 0;
      else if (status !== null && /^-?\d+$/.test(status)) exitCode = parseInt(status, 10);
      else {
        (status !== null ? [status] : lines).forEach(l => log("ERR", l, "STDERR"));
        exitCode = 1;
      }
    }

    // Sync created or modified workspace text files back to Android disk
    function collectModified(dirPath, relPrefix) {
      const entries = FS.readdir(dirPath);
      for (const name of entries) {
        if (name === '.' || name === '..' || name === '__pycache__') continue;
        const full = dirPath + "/" + name;
        const rel = relPrefix ? (relPrefix + "/" + name) : name;
        const stat = FS.stat(full);
        if (FS.isDir(stat.mode)) {
          collectModified(full, rel);
        } else if (FS.isFile(stat.mode) && stat.size < 262144) {
          try {
            // A file that is not valid UTF-8 text throws here and is not synced.
            const text = new TextDecoder("utf-8", { fatal: true }).decode(FS.readFile(full));
            if (files[rel] !== text) updated[rel] = text;
          } catch (_) {}
        }
      }
    }
    collectModified("/workspace", "");
    if (Object.keys(updated).length > 0) {
      window.OpenCodexPyBridge.onSyncFiles(JSON.stringify(updated));
    }

    window.OpenCodexPyBridge.onFinished(exitCode);
  } catch (err) {
    const rawMsg = (err && err.message) ? err.message : String(err);
    rawMsg.split(/\r?\n/).forEach(l => {
      if (l.trim().length > 0) log("ERR", l, "STDERR");
    });
    window.OpenCodexPyBridge.onFinished(1);
  }
};
</script>
</head>
<body></body>
</html>
"""
    }
}
