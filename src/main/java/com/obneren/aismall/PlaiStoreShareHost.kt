/*
 * Opens the system share sheet for a store page. The attached listener accepts only main-frame
 * messages from the app origin, and only while the WebView has window focus and the activity is
 * not finishing. The store id in the message must match the page currently shown, and the shared
 * link is rebuilt from that id. The page gets an ok flag back, and lastOpened spaces out
 * successful openings.
 */
package com.obneren.aismall

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

class PlaiStoreShareHost(
    private val activity: Activity,
    private val webView: WebView,
) {
    /**
     * Starts at -2000 ms so the first request clears the 1500 ms gap.
     */
    private var lastOpened = -2_000L

    fun attach() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            webView,
            "PLAIMallStoreShare",
            setOf("https://app.example"),
        ) { _, message, origin, isMainFrame, reply ->
            if (
                !isMainFrame ||
                origin.toString().trimEnd('/') != "https://app.example" ||
                !webView.hasWindowFocus() || activity.isFinishing
            ) {
                // Rejected messages get no reply.
                return@addWebMessageListener
            }

            // The page's own URL, not the message, decides which store may be shared.
            val storeUri = Uri.parse(webView.url.orEmpty())
            if (
                storeUri.scheme != "https" || storeUri.host != "app.example" ||
                storeUri.port !in setOf(-1, 443)
            ) {
                return@addWebMessageListener
            }
            val data = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
                ?: return@addWebMessageListener
            val storeId = data.optString("storeId")
            // The id must be exactly 24 hex characters and equal the last path segment, so a page
            // with any extra path segment after the id fails.
            if (!storeId.matches(Regex("[a-fA-F0-9]{24}")) ||
                storeUri.path != "/stores/$storeId"
            ) {
                return@addWebMessageListener
            }

            val now = SystemClock.elapsedRealtime()
            // Requests within 1500 ms of the last successful opening are dropped without a reply.
            if (now - lastOpened < 1_500) return@addWebMessageListener
            // Control characters become spaces and the title is cut to 100 characters; a missing
            // or blank title falls back to the default label.
            val title = data.optString("title", "상점")
                .replace(Regex("[\\p{Cntrl}]"), " ")
                .take(100)
                .ifBlank { "상점" }
            val headline = "$title · PLAiMall"
            val payload = "$headline\nhttps://app.example/stores/$storeId"
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, headline)
                .putExtra(Intent.EXTRA_TEXT, payload)
            // A failure to start the chooser is caught and reported to the page, and lastOpened
            // moves only on success, so the page can retry at once.
            runCatching {
                activity.startActivity(Intent.createChooser(send, "상점 공유 · 앱 선택"))
            }.onSuccess {
                lastOpened = SystemClock.elapsedRealtime()
                reply.postMessage("""{"ok":true}""")
            }.onFailure {
                reply.postMessage("""{"ok":false,"message":"공유 가능한 앱을 열지 못했습니다."}""")
            }
        }
    }
}
