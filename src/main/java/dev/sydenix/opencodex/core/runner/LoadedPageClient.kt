package dev.sydenix.opencodex.core.runner

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred

// Marks the host page as ready and releases anyone waiting for the first load.
class LoadedPageClient internal constructor(
    private val host: PythonWasmRunnerHost,
    private val loadedDeferred: CompletableDeferred<Unit>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Set before completing, so resumed waiters already see the flag true.
        host.isHtmlReady = true
        // Later page loads leave the deferred alone.
        if (!loadedDeferred.isCompleted) {
            loadedDeferred.complete(Unit)
        }
    }
}
