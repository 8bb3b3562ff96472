/*
 * Keeps drive recording switched off and tells the web page that it is off, along with whether the
 * active network is validated, unmetered Wi-Fi. attach resets the recording and car settings and
 * registers a default-network callback. When the WebView supports it, attach also listens for
 * main-frame messages from one origin while the page is on one of two navigation paths. Each
 * accepted message saves its reply proxy, and emit uses that proxy to post status when the network
 * changes, a page finishes, the app resumes or a permission result arrives. Page starts, pauses
 * and close drop the proxy or the library dialog, and close stops the host for good.
 */
package com.obneren.aismall

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class PlaiDriveRecordingHost(
    private val activity: MainActivity,
    private val webView: WebView,
    @Suppress("UNUSED_PARAMETER") permission: () -> Unit
) {
    private val networks = activity.getSystemService(ConnectivityManager::class.java)
    /**
     * Set by the latest accepted message and cleared on every page start and on close; while it is
     * null, emit posts nothing.
     */
    private var reply: JavaScriptReplyProxy? = null
    private var library: PlaiDriveLibraryDialog? = null
    /**
     * Set only by close and never cleared, so after close all messages and status posts are
     * ignored.
     */
    private var closed = false
    /**
     * Follows onResume and onPause; a files command that arrives while paused does not open the
     * dialog.
     */
    private var resumed = true

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = changed()
        override fun onLost(network: Network) = changed()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = changed()
        // Network callbacks do not run on the main thread, so emit is posted to the UI thread,
        // where the reply proxy is used.
        private fun changed() { activity.runOnUiThread { emit() } }
    }

    /**
     * Writes each preference set only when one of its flags is on, then cancels the upload job,
     * stops the recording service and clears the car notice. It runs on attach, resume, car checks
     * and permission results, so any flag set elsewhere is reset again.
     */
    private fun retireRecording() {
        val prefs = PlaiDriveFiles.prefs(activity)
        if (prefs.getBoolean("enabled", false) ||
            prefs.getBoolean("cloud", false)
        ) {
            prefs.edit()
                .putBoolean("enabled", false)
                .putBoolean("cloud", false)
                .apply()
        }
        val car = PlaiCarBluetooth.prefs(activity)
        if (car.getBoolean("enabled", false) ||
            car.getBoolean("connected", false)
        ) {
            car.edit()
                .putBoolean("enabled", false)
                .putBoolean("connected", false)
                .apply()
        }
        PlaiDriveUploadJob.cancel(activity)
        activity.stopService(Intent(activity, PlaiDriveRecordingService::class.java))
        PlaiCarBluetooth.clearNotice(activity)
    }

    fun attach() {
        retireRecording()
        runCatching { networks.registerDefaultNetworkCallback(networkCallback) }
        // Without message listener support no reply proxy is ever stored, so emit never posts
        // anything.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            webView,
            "GARLARIXDriveRecording",
            setOf("https://app.shop.example")
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (closed || !isMainFrame || sourceOrigin.host != "app.shop.example" || !navigationPage()) return@addWebMessageListener
            // The proxy is stored before parsing, so even data that is not valid JSON, or is
            // empty, enables later status posts; the parse error is swallowed.
            runCatching {
                reply = replyProxy
                // Only the files/open commands show the library; anything else reports status.
                when (JSONObject(message.data.orEmpty()).optString("command")) {
                    "files", "open" -> if (resumed) files()
                    else -> emit()
                }
            }
        }
    }

    fun navigation(@Suppress("UNUSED_PARAMETER") value: Boolean) = Unit

    /**
     * Only the scheme, host and exact path count, so a query is ignored, while a trailing slash,
     * plain http or a null URL gives false.
     */
    private fun navigationPage(url: String? = webView.url): Boolean {
        val uri = Uri.parse(url.orEmpty())
        return uri.scheme == "https" &&
            uri.host == "app.shop.example" &&
            (uri.path == "/navigation" || uri.path == "/neighborhood/maps")
    }

    private fun emit() {
        if (closed || reply == null) return
        // When no capabilities come back, for example when there is no active network, wifi is
        // false.
        val caps = networks.getNetworkCapabilities(networks.activeNetwork)
        val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Every field is fixed except networkWifi, so the page always sees recording as
        // unsupported and off, with only the files shortcut offered.
        val json = JSONObject()
            .put("type", "drive-recording")
            .put("retired", true)
            .put("supported", false)
            .put("enabled", false)
            .put("running", false)
            .put("recording", false)
            .put("carSupported", false)
            .put("carEnabled", false)
            .put("carConnected", false)
            .put("incidentSupported", false)
            .put("sharedPreview", false)
            .put("filesShortcut", true)
            .put("networkKnown", true)
            .put("networkWifi", wifi)
        runCatching { reply?.postMessage(json.toString()) }
    }

    private fun files() {
        // Refreshes the dialog if it is still showing; otherwise it builds a new one whose
        // callback re-posts status and keeps a reference to it.
        library?.takeIf { it.isShowing }?.refresh() ?: run {
            val dialog = PlaiDriveLibraryDialog(activity) { emit() }
            dialog.show()
            library = dialog
        }
    }

    fun checkCar(
        @Suppress("UNUSED_PARAMETER") forceOpen: Boolean = false,
        @Suppress("UNUSED_PARAMETER") verifyDisconnected: Boolean = true
    ) = retireRecording()

    fun permissionResult(@Suppress("UNUSED_PARAMETER") granted: Boolean) {
        retireRecording()
        emit()
    }

    /**
     * onPageStarted has already cleared reply, so this posts only if a message arrived after the
     * page started.
     */
    fun onPageFinished() = if (navigationPage()) emit() else Unit

    fun onResume() {
        resumed = true
        retireRecording()
        library?.refresh()
        emit()
    }

    fun onPause() {
        resumed = false
        library?.dismiss()
        library = null
    }

    /**
     * Keeps the dialog only when the new URL is a navigation page; the old page's proxy is never
     * reused.
     */
    fun onPageStarted(url: String?) {
        reply = null
        if (!navigationPage(url)) {
            library?.dismiss()
            library = null
        }
    }

    /**
     * The flag is set first so that emit calls already queued on the UI thread do nothing.
     */
    fun close() {
        closed = true
        runCatching { networks.unregisterNetworkCallback(networkCallback) }
        library?.dismiss()
        library = null
        reply = null
    }
}
