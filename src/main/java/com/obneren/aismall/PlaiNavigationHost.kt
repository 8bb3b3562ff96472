/*
 * Connects a web navigation page in the WebView with a native location foreground service, a
 * floating window and picture-in-picture. Page messages come in through a web message listener
 * that accepts only main-frame messages from shop.example while a navigation path is loaded. They
 * turn guidance on or off, ask for PiP or a location, or route a back press. Broadcasts from the
 * service update `active` and send JSON state or location messages back through the most recent
 * reply proxy. A "stopRequested" preference lasts across page loads until the page confirms its
 * session was cleared. attach must run before anything is handled, and once close runs, page
 * messages and location pushes are ignored.
 */
package com.obneren.aismall

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Rational
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

internal class PlaiNavigationHost(
    private val activity: MainActivity,
    private val webView: WebView
) {
    /**
     * Set true only by a STATE broadcast while a start is requested, so it lags behind `requested`
     * until the service reports that it is running.
     */
    var active = false
        private set
    /**
     * What the page last asked for; setActive compares against this, not `active`, to detect
     * repeated requests.
     */
    private var requested = false
    /**
     * Proxy of the latest page message; while it is null (after a page start or close), emit and
     * emitLocation send nothing.
     */
    private var reply: JavaScriptReplyProxy? = null
    private var dialog: AlertDialog? = null
    private var closed = false
    private var attached = false
    /**
     * Set just before loading the home URL after a full exit, so that state requests and back
     * presses during that load behave differently.
     */
    private var exitingToHome = false
    private val floating = PlaiNavigationFloatingWindow(activity, webView) {
        // Dismissal from the floating window stops guidance but stays on the page.
        stopGuidance(false)
    }
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.obneren.aismall.navigation.LOCATION" -> emitLocation()
                "com.obneren.aismall.navigation.STATE" -> {
                    // Example: the service reports running=true after the page already asked to
                    // stop, so requested is false and active stays false.
                    active = requested && intent.getBooleanExtra("running", false)
                    if (!active) floating.dismiss()
                    val error = intent.getStringExtra("error").orEmpty()
                    // An error clears `requested`, so the page's next "active" request is not
                    // treated as a repeat and really restarts the service.
                    if (error.isNotEmpty()) requested = false
                    if (!active) activity.onLumiGuidanceChanged(false)
                    updatePipParameters()
                    emit(error = error)
                }
                "com.obneren.aismall.navigation.ENDED" -> stopGuidance(false)
            }
        }
    }

    fun attach() {
        // Without listener support nothing is registered and `attached` stays false, so close
        // skips unregistering.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        ContextCompat.registerReceiver(
            activity,
            receiver,
            IntentFilter().apply {
                addAction("com.obneren.aismall.navigation.STATE")
                addAction("com.obneren.aismall.navigation.LOCATION")
                addAction("com.obneren.aismall.navigation.ENDED")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        attached = true
        WebViewCompat.addWebMessageListener(
            webView,
            "GARLARIXNavigationHost",
            setOf("https://shop.example")
        ) { _, message, sourceOrigin, isMainFrame, proxy ->
            if (closed || !isMainFrame || sourceOrigin.host != "shop.example" || !navigationPage()) return@addWebMessageListener
            try {
                // Null data returns quietly; malformed JSON throws inside JSONObject and the catch
                // below swallows it.
                val data = message.data ?: return@addWebMessageListener
                val payload = JSONObject(data)
                // Stored before dispatch so that any emit triggered by this command answers the
                // page that sent it.
                reply = proxy
                when (payload.optString("command")) {
                    "hello" -> emit()
                    // While returning to the home page, requests to start guidance are ignored
                    "state" -> if (!exitingToHome || !payload.optBoolean("active", false)) {
                        setActive(payload.optBoolean("active", false))
                    }
                    "pip" -> enterPip()
                    "location" -> emitLocation()
                    "back" -> handleBack()
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun navigationPage(url: String? = webView.url): Boolean = try {
        val uri = Uri.parse(url.orEmpty())
        uri.scheme == "https" && uri.host == "shop.example"
            && (uri.path == "/navigation" || uri.path == "/neighborhood/maps")
    } catch (e: Throwable) { false }
    private fun setActive(value: Boolean) {
        // A repeated request changes nothing and only re-sends the current state.
        if (requested == value) {
            emit()
            return
        }
        requested = value
        if (value) {
            // Clears any pending stop marker before starting, so onPageFinished will not clear the
            // new session.
            activity.getSharedPreferences("garlarix_navigation", Context.MODE_PRIVATE)
                .edit().putBoolean("stopRequested", false).apply()
            try {
                ContextCompat.startForegroundService(activity, Intent(activity, PlaiNavigationLocationService::class.java))
            } catch (e: Exception) {
                // When the service cannot start, both flags roll back and the page receives the
                // error in its state message.
                requested = false
                active = false
                Toast.makeText(activity, "위치 유지 서비스를 시작하지 못했습니다. 앱을 열어 두고 안내해 주세요.", Toast.LENGTH_LONG).show()
                emit(error = "위치 유지 서비스를 시작하지 못했습니다.")
                return
            }
        } else {
            floating.dismiss()
            active = false
            activity.stopService(Intent(activity, PlaiNavigationLocationService::class.java))
        }
        activity.onLumiGuidanceChanged(requested)
        updatePipParameters()
        emit()
    }

    private fun pipSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun parameters(): PictureInPictureParams {
        // Fixed 4:3 ratio; the source hint is used only when part of the WebView is visible on
        // screen.
        val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(4, 3))
        val rect = Rect()
        if (webView.getGlobalVisibleRect(rect) && !rect.isEmpty) {
            builder.setSourceRectHint(rect)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S and later, the system enters PiP by itself only during active guidance on a
            // navigation page when the floating window is not allowed.
            val autoEnter = active && navigationPage() && !floating.allowed()
            builder.setAutoEnterEnabled(autoEnter).setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    private fun updatePipParameters() {
        if (pipSupported()) try { activity.setPictureInPictureParams(parameters()) } catch (e: Throwable) {}
    }

    fun onUserLeaveHint() {
        if (active && navigationPage()) {
            // The floating window is tried first. Explicit PiP is the fallback only below S,
            // because S and later rely on the auto-enter flag.
            if (floating.show()) {
                onPipChanged(true)
            } else if (pipSupported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                enterPip()
            }
        }
    }

    fun onResume() {
        // Coming back to the foreground closes the floating window, tells the page PiP ended, and
        // pushes a fresh location.
        if (floating.showing) {
            floating.dismiss()
            onPipChanged(false)
            emitLocation()
        }
        updatePipParameters()
    }

    private fun enterPip() {
        if (!active || !navigationPage() || !pipSupported()) return
        // A false result or an exception both lead to the toast asking the user to check PiP
        // settings.
        val entered = try { activity.enterPictureInPictureMode(parameters()) } catch (e: Throwable) { false }
        if (!entered) {
            Toast.makeText(activity, "작은 지도 창을 사용하려면 앱의 PIP 허용 설정을 확인해 주세요.", Toast.LENGTH_LONG).show()
        }
    }

    fun onPipChanged(inPip: Boolean) {
        if (inPip) {
            // An open dialog would cover the small window, so entering PiP drops it.
            dialog?.dismiss()
            dialog = null
        }
        emit(inPip)
        if (navigationPage()) {
            webView.evaluateJavascript(
                "window.GarlarixNativeNavigation?.setPip(${inPip});",
                null
            )
        }
    }

    private fun emit(
        inPip: Boolean = floating.showing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.isInPictureInPictureMode,
        error: String = ""
    ) {
        val json = JSONObject()
            .put("type", "state")
            .put("active", active)
            .put("pip", inPip)
            .put("supported", pipSupported())
            .put("locationStream", true)
            .put("error", error)
            .toString()
        // Failures to post, such as a proxy from a page that is gone, are ignored.
        try { reply?.postMessage(json) } catch (e: Throwable) {}
    }

    private fun emitLocation() {
        if (!active || !navigationPage() || closed) return
        val location = PlaiNavigationLocationService.recentLocation() ?: return
        // Age is measured on the elapsed-realtime clock and then subtracted from wall time.
        // Example: a fix 2_500_000_000 ns old at wall time 1_000_000 ms gives timestamp 997_500.
        val ageMillis = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
        val json = JSONObject()
            .put("type", "location")
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy)
            .put("timestamp", System.currentTimeMillis() - ageMillis)
            .put("speed", if (location.hasSpeed()) location.speed else JSONObject.NULL)
            .put("heading", if (location.hasBearing()) location.bearing else JSONObject.NULL)
            .toString()
        try { reply?.postMessage(json) } catch (e: Throwable) {}
    }

    /**
     * Returns true when the back press is consumed here and false to let the caller handle it.
     */
    fun handleBack(): Boolean {
        // After an exit has started loading home, back on a non-navigation page closes the
        // activity instead of returning to navigation.
        if (exitingToHome && !navigationPage()) {
            activity.finish()
            return true
        }
        if (!navigationPage()) return false
        if (dialog?.isShowing == true) return true
        if (!active) return confirmExit()
        // With guidance active, a three-way choice: keep going, stop guidance, or exit entirely.
        dialog = AlertDialog.Builder(activity)
            .setTitle("길안내를 종료할까요?")
            .setMessage("계속 안내를 선택하면 현재 경로를 유지합니다. 홈 화면으로 이동하면 작은 지도창으로 안내합니다.")
            .setNegativeButton("계속 안내", null)
            .setPositiveButton("길안내 종료") { _, _ -> stopGuidance(false) }
            .setNeutralButton("루미도 종료") { _, _ -> dialog = null; confirmExit() }
            .create()
        dialog?.show()
        return true
    }

    private fun confirmExit(): Boolean {
        dialog = AlertDialog.Builder(activity)
            .setTitle("플레이스 루미를 종료할까요?")
            .setMessage(if (active) "진행 중인 길안내와 위치 추적을 종료하고 메인 화면으로 돌아갑니다." else "메인 화면으로 돌아갑니다.")
            .setNegativeButton("취소", null)
            .setPositiveButton("루미 종료") { _, _ -> stopGuidance(true) }
            .create()
        dialog?.show()
        return true
    }

    private fun stopGuidance(exit: Boolean) {
        // Marked before stopping, so that if the page script fails, onPageFinished can still clear
        // the stale session on the next load.
        activity.getSharedPreferences("garlarix_navigation", Context.MODE_PRIVATE)
            .edit().putBoolean("stopRequested", true).apply()
        setActive(false)
        // Away from a navigation page, only the native side is stopped.
        if (!navigationPage()) return
        webView.evaluateJavascript(
            """
            (function() {
              try {
                document.getElementById('stopNavigation')?.click();
                localStorage.removeItem('garlarix-active-navigation-v1');
                window.GarlarixNativeNavigation?.setPip(false);
                return true;
              } catch (_) { return false; }
            })();
            """.trimIndent()
        ) { result ->
            if (result == "true") {
                activity.getSharedPreferences("garlarix_navigation", Context.MODE_PRIVATE)
                    .edit().putBoolean("stopRequested", false).apply()
            }
            if (exit && !closed && navigationPage()) {
                // Set before loadUrl so that onPageStarted and onPageFinished for the home load
                // see it.
                exitingToHome = true
                webView.loadUrl("https://shop.example")
            }
        }
    }

    /**
     * Resume only applies during active guidance on a navigation page, for the explicit RESUME
     * action or a plain launcher MAIN intent with no URL data.
     */
    fun shouldResume(intent: Intent): Boolean = active && navigationPage() &&
        (intent.action == "com.obneren.aismall.navigation.RESUME"
        || ((intent.data == null && !intent.hasExtra("extra_url"))
            && intent.action == Intent.ACTION_MAIN))

    fun onPageStarted(url: String?) {
        // A new page must greet again before it receives any messages.
        reply = null
        if (navigationPage(url)) {
            exitingToHome = false
        }
        // Navigating to any non-navigation URL stops guidance and the service.
        if (!navigationPage(url)) setActive(false)
    }
    fun onPageFinished() {
        if (exitingToHome && !navigationPage()) {
            // Removes the navigation pages from history so back cannot return to them after
            // exiting.
            webView.clearHistory()
            exitingToHome = false
        }
        if (!navigationPage()) return
        val prefs = activity.getSharedPreferences("garlarix_navigation", Context.MODE_PRIVATE)
        // A stop left pending by stopGuidance is cleared here, and the marker is reset only once
        // the page confirms it.
        if (prefs.getBoolean("stopRequested", false)) {
            webView.evaluateJavascript(
                "window.GarlarixNavigationLifecycle?.clearStoppedSession() === true;"
            ) { result ->
                if (result == "true") {
                    prefs.edit().putBoolean("stopRequested", false).apply()
                }
            }
        }
        updatePipParameters()
        // Asks the page to resynchronise first, then pushes the latest location if guidance is
        // active.
        webView.evaluateJavascript("window.GarlarixNativeNavigation?.sync();", null)
        emitLocation()
    }

    fun close() {
        // Set first so listener callbacks and pending script results that check it stop acting.
        closed = true
        floating.dismiss()
        dialog?.dismiss()
        if (attached) {
        try { activity.unregisterReceiver(receiver) } catch (e: Throwable) {}
        }
        // The service is stopped even when attach registered nothing.
        activity.stopService(Intent(activity, PlaiNavigationLocationService::class.java))
        reply = null
    }
}
