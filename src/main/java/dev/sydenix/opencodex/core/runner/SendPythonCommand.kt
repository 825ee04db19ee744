/*
 * Hands a Python command to the page's JavaScript without waiting for any result.
 */
package dev.sydenix.opencodex.core.runner

import android.webkit.WebView
import org.json.JSONObject

internal fun sendPythonCommand(wv: WebView, payload: String) {
        // Quoting keeps payload a single literal argument; the null callback discards the return
        // value.
        wv.evaluateJavascript(
            "window.openCodexRunPythonCommand(${JSONObject.quote(payload)})",
            null,
        )
    }
