/*
 * Asks the page's JavaScript to install the packages described by payload.
 */
package dev.sydenix.opencodex.core.runner

import android.webkit.WebView
import org.json.JSONObject

internal fun sendInstallPackages(wv: WebView, payload: String) {
        // JSONObject.quote makes payload one escaped string literal, so quotes or newlines cannot
        // break the script.
        wv.evaluateJavascript(
            "window.openCodexInstallPackages(${JSONObject.quote(payload)})",
            null,
        )
    }
