/*
 * Opens the system share sheet for a place when the web page asks for it. attach injects a
 * listener object into the WebView for the app origin. Each message must pass checks on frame,
 * origin, size, JSON fields, the page currently shown and the shared link before a plain-text
 * ACTION_SEND chooser opens. The page then gets a reply tagged with its request id, and lastLaunch
 * spaces out the openings across messages.
 */
package com.obneren.aismall

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView

import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

class PlaiPlaceShare(
    private val activity: Activity,
    private val webView: WebView,
) {
    /**
     * Starts at -2000 ms so the first request passes the 1200 ms gap, since elapsedRealtime is
     * never negative.
     */
    private var lastLaunch: Long = -2_000

    // Only plain https on the default port of the app host, without user info
    private fun trusted(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host == "app.example" &&
            (uri.port == -1 || uri.port == 443) && uri.userInfo == null

    fun attach() {
        // Without this WebView feature nothing is registered, and the page gets no object to post
        // to.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            webView,
            "GARLARIXNativeShare",
            setOf("https://app.example"),
        ) { _, message, sourceOrigin, isMainFrame, reply ->
            if (!isMainFrame || !trusted(sourceOrigin) ||
                message.type != WebMessageCompat.TYPE_STRING
            ) return@addWebMessageListener
            val data = message.data ?: return@addWebMessageListener
            // The id is read first, apart from the other checks: a message over 8192 characters,
            // not JSON, or without an id is dropped with no reply, because there is no id to
            // address a reply to.
            val requestId = try {
                require(data.length <= 8192)
                JSONObject(data).getString("id")
            } catch (_: Exception) {
                return@addWebMessageListener
            }
            try {
                // From here on every failed check falls into the catch, which replies with status
                // "error" under the request id.
                require(Regex("[A-Za-z0-9-]{1,80}").matches(requestId))
                val value = JSONObject(data)
                require(value.getString("type") == "share-place")
                // Besides the sender origin, the page currently loaded must still be on the app
                // host.
                require(trusted(Uri.parse(webView.url.orEmpty())))
                val name = value.getString("name").trim()
                val address = (if (value.isNull("address")) "" else value.optString("address", "")).trim()
                val url = value.getString("url")
                require(name.isNotEmpty() && name.length <= 180 && address.length <= 500)
                // Rejects spaces and control characters, meaning every character at or below a
                // space.
                require(url.length <= 4_000 && url.none { it <= ' ' })
                val uri = Uri.parse(url)
                // Only a link to the map path on the app host can be shared; a query string is
                // still allowed.
                require(trusted(uri) && uri.path == "/neighborhood/maps")
                require(!activity.isFinishing && !activity.isDestroyed)
                val now = SystemClock.elapsedRealtime()
                // A request within 1200 ms of the last opened chooser is refused; lastLaunch moves
                // only after startActivity returns.
                require(now - lastLaunch >= 1_200)
                // Blank parts are skipped, so a place with no address gives two lines, the name
                // and then the link.
                val text = listOf(name, address, url).filter { it.isNotBlank() }.joinToString("\n")
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_TITLE, name)
                activity.startActivity(Intent.createChooser(send, "장소 공유"))
                lastLaunch = now
                reply.postMessage(JSONObject().put("id", requestId).put("status", "opened").toString())
            } catch (_: Exception) {
                // The error reply is itself guarded, so a failure while posting it is ignored.
                if (requestId.length in 1..80) {
                    try {
                        reply.postMessage(JSONObject().put("id", requestId).put("status", "error").toString())
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }
}
