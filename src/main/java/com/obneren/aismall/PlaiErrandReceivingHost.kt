/*
 * Connects the storefront page in the WebView to a foreground errand-receiving service through a
 * web message listener. Main-frame messages carry an action: "start" stores a user id and either
 * starts the service or asks the activity to request permissions, "stop" stops it, and "status"
 * reports its state. The activity must forward permission results and page-start, resume and pause
 * events so the pending user, readiness flag and reply proxy stay in step. Replies are JSON with
 * running and message fields, sent through the last proxy seen.
 */
package com.obneren.aismall

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class PlaiErrandReceivingHost(private val activity: MainActivity, private val webView: WebView,
                              private val requestPermissions: (Array<String>) -> Unit) {
    /**
     * Proxy of the latest accepted message. Cleared on each page start so a new page gets no
     * replies until it sends a message itself.
     */
    private var reply: JavaScriptReplyProxy? = null
    /**
     * User id waiting for a service start; blank means nothing is pending.
     */
    private var pendingUser = ""
    /**
     * Set when permission results arrive, so onResume can retry start() if the result came while
     * paused.
     */
    private var permissionReady = false
    private var resumed = true

    fun attach() {
        // Without listener support no bridge is installed and the page never gets replies.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(webView, "GARLARIXErrandReceiving",
                setOf("https://storefront.example")) { _, message, origin, isMainFrame, proxy ->
            if (!isMainFrame || origin.toString().trimEnd('/') != "https://storefront.example" || !trusted()) return@addWebMessageListener
            reply = proxy
            val data = runCatching { JSONObject(message.data ?: "{}") }.getOrNull() ?: return@addWebMessageListener
            when (data.optString("action")) {
                "start" -> {
                    // Starts are accepted only while resumed and while the WebView has window
                    // focus.
                    if (!resumed || !webView.hasWindowFocus()) return@addWebMessageListener
                    pendingUser = data.optString("userId").take(100)
                    val needed = ArrayList<String>()
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        needed += Manifest.permission.ACCESS_FINE_LOCATION
                        // Coarse location is requested together with fine, but only when fine is
                        // missing.
                        needed += Manifest.permission.ACCESS_COARSE_LOCATION
                    }
                    // Notification permission is checked only from API 33 (TIRAMISU) on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) needed += Manifest.permission.POST_NOTIFICATIONS
                    if (needed.isEmpty()) start() else requestPermissions(needed.toTypedArray())
                }
                "stop" -> {
                    pendingUser = ""
                    activity.stopService(Intent(activity, PlaiErrandReceivingService::class.java))
                    emit("요청 받기를 종료했습니다.", false)
                }
                "status" -> emit()
            }
        }
    }

    /**
     * start() rechecks the grants itself, so a denial ends in an error reply rather than a start.
     */
    fun permissionsResult() {
        permissionReady = true
        if (resumed && trusted()) start()
    }

    private fun start() {
        if (!resumed || !trusted() || pendingUser.isBlank()) return
        permissionReady = false
        val fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val notification = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // On denial the pending user is dropped, so the page must send "start" again.
        if (!fine || !notification) { emit("정확한 위치와 알림 권한을 허용한 뒤 요청 받기를 켜 주세요."); pendingUser = ""; return }
        val cookie = CookieManager.getInstance().getCookie("https://storefront.example").orEmpty()
        if (cookie.isBlank()) { emit("EXAMPLESHOP에 로그인해 주세요."); return }
        // The session cookie and user id travel as extras. startForegroundService can throw, for
        // example when a background start is disallowed, and that case is reported as a failure.
        runCatching { ContextCompat.startForegroundService(activity, Intent(activity, PlaiErrandReceivingService::class.java).putExtra("cookie", cookie).putExtra("userId", pendingUser)) }
                .onSuccess { emit("현재 위치와 참여 상태를 확인하고 있습니다.", true) }
                .onFailure { emit("요청 받기를 시작하지 못했습니다. 앱 화면에서 다시 켜 주세요.") }
        pendingUser = ""
    }

    fun onPageStarted() { reply = null; pendingUser = "" }
    /**
     * A bare emit() pushes the service's current state to the page on every resume.
     */
    fun onResume() { resumed = true; if (permissionReady) start(); emit() }
    fun onPause() { resumed = false }
    // Only the shop's own HTTPS page on the default port may talk to the host.
    private fun trusted(): Boolean = runCatching {
        val uri = Uri.parse(webView.url.orEmpty())
        uri.scheme == "https" && uri.host == "storefront.example" && (uri.port == -1 || uri.port == 443)
    }.getOrDefault(false)
    /**
     * Defaults read the message and running flag exposed by PlaiErrandReceivingService. Nothing is
     * sent without a proxy or on an untrusted page, and posting errors are swallowed.
     */
    private fun emit(message: String = PlaiErrandReceivingService.message, running: Boolean = PlaiErrandReceivingService.running) {
        if (trusted() && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) runCatching {
            reply?.postMessage(JSONObject().put("running", running).put("message", message).toString())
        }
    }
}
