/*
 * Hosts the shop page in one WebView and connects it to native features. onCreate builds the
 * WebView, creates the call client and the page hosts, forwards page start and finish to them,
 * registers the GARLARIXNative listener, and only then loads the launch URL. Page commands arrive
 * as JSON, and events go back through the last reply proxy on the UI thread. Voice input uses a
 * generation counter: each start bumps it, so delayed restarts from an older recognizer do
 * nothing. Call, foreground and session state goes into the aismall_push preferences, where
 * PlaiCarBluetooth reads chat_foreground.
 */
package com.obneren.aismall

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kr.garlarix.suite.SuiteSession
import org.json.JSONObject

/**
 * The shop in one full-screen WebView. The page talks to the app through GARLARIXNative and the
 * hosts' own listeners; this activity hands page loads and lifecycle events on to the hosts.
 */
class MainActivity : Activity() {
    companion object {
        private const val START_URL = "https://app.example"
        /**
         * Request codes that let onRequestPermissionsResult send each result to the errand host or
         * to voice input.
         */
        private const val ERRAND_PERMISSIONS = 7101
        private const val VOICE_PERMISSION = 7102

        /**
         * Blank gives the start page, a path is put on it, an absolute http(s) URL stays, and
         * anything else gives the start page.
         */
        fun normalizeAppUrl(url: String?): String {
            // Example: " /chat/rooms/7 " trims to "/chat/rooms/7" and becomes START_URL followed
            // by that path; null and blank input give START_URL.
            val value = url?.trim().orEmpty()
            return when {
                value.startsWith("/") -> START_URL + value
                // Every other value, such as a javascript: URL, falls through to the start page.
                value.startsWith("https://") || value.startsWith("http://") -> value
                else -> START_URL
            }
        }
    }

    /**
     * A main-looper handler, so the voice finish and restart runnables run on the UI thread and
     * can be removed from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var webView: WebView
    private lateinit var rtc: NativeRtcClient
    private lateinit var navigation: PlaiNavigationHost
    private lateinit var drive: PlaiDriveRecordingHost
    private lateinit var errands: PlaiErrandReceivingHost
    /**
     * The page that last sent a valid message; postToPage does nothing until one has arrived.
     */
    private var reply: JavaScriptReplyProxy? = null
    private var recognizer: SpeechRecognizer? = null

    /**
     * Bumped by every start; restartNativeVoiceSegment compares its captured generation with this
     * to know whether a delayed restart still belongs to the current session.
     */
    internal var nativeVoiceGeneration = 0
        private set
    /**
     * Set by stopNativeVoiceInput and cleared by each new start, and it blocks any restart that is
     * still pending.
     */
    internal var nativeVoiceStopRequested = false
        private set
    internal var nativeVoiceRetryCount = 0
    /**
     * Built up by mergeNativeVoiceSegment and sent whole by notifyAndroidVoiceEnd.
     */
    internal var nativeVoiceTranscript = ""
        private set
    /**
     * The pending completion runnable, kept so that it can be removed from handler.
     */
    internal var nativeVoiceFinishRunnable: Runnable? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SuiteSession.install(application, "mall")
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
        setContentView(webView)
        rtc = NativeRtcClient(this, NativeRtcEventForwarder(this))
        navigation = PlaiNavigationHost(this, webView).also { it.attach() }
        drive = PlaiDriveRecordingHost(this, webView) {}.also { it.attach() }
        // The errand host asks for permissions through this activity under ERRAND_PERMISSIONS, and
        // the answer comes back through onRequestPermissionsResult.
        errands = PlaiErrandReceivingHost(this, webView) { requestPermissions(it, ERRAND_PERMISSIONS) }
            .also { it.attach() }
        PlaiPlaceShare(this, webView).attach()
        PlaiStoreShareHost(this, webView).attach()
        webView.webViewClient = object : WebViewClient() {
            // SuiteSession decides whether a link stays in the WebView; returning true stops the
            // WebView from loading it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                SuiteSession.handleNavigation(this@MainActivity, request.url.toString())

            // Each page start reaches the navigation, drive and errand hosts, but only navigation
            // and drive hear of the finish.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                navigation.onPageStarted(url)
                drive.onPageStarted(url)
                errands.onPageStarted()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                navigation.onPageFinished()
                drive.onPageFinished()
            }
        }
        // The listener is registered before the loadUrl below, so the first page load already has
        // GARLARIXNative.
        attachNativeListener()
        val context = applicationContext
        // File recovery runs on a plain background thread with the application context, and any
        // failure is swallowed so start-up continues.
        Thread { runCatching { PlaiDriveFiles.recover(context) } }.start()
        MyFirebaseMessagingService.ensureTokenUpload(this)
        // Loads the launch intent's URL, which is START_URL when there is no extra_url.
        webView.loadUrl(normalizeAppUrl(intent.getStringExtra("extra_url")))
    }

    private fun pushPrefs() = getSharedPreferences("aismall_push", Context.MODE_PRIVATE)

    private fun attachNativeListener() {
        // Without WEB_MESSAGE_LISTENER support the page gets no GARLARIXNative bridge, so no
        // commands arrive and no replies are sent.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        // Only pages whose origin matches START_URL see the object, and messages from subframes
        // are dropped below.
        WebViewCompat.addWebMessageListener(webView, "GARLARIXNative", setOf(START_URL)) { _, message, _, isMainFrame, proxy ->
            if (!isMainFrame) return@addWebMessageListener
            // A body that is not a JSON object is ignored before reply is replaced, so it cannot
            // take over the reply channel.
            val data = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
            // Each accepted message makes its sender the target of all later voice and rtc events.
            reply = proxy
            when (data.optString("command")) {
                "voice-start" -> startNativeVoiceInput()
                "voice-stop" -> {
                    stopNativeVoiceInput()
                    notifyAndroidVoiceEnd()
                }
                "rtc-offer" -> {
                    // call_active is set before the offer is made, and it is cleared on rtc-reset
                    // and in onDestroy.
                    pushPrefs().edit().putBoolean("call_active", true).apply()
                    rtc.createOffer(data.optString("callId"), data.optString("iceServers"))
                }
                "rtc-accept" -> {
                    pushPrefs().edit().putBoolean("call_active", true).apply()
                    rtc.acceptOffer(data.optString("callId"), data.optString("type"), data.optString("sdp"), data.optString("iceServers"))
                }
                "rtc-answer" -> rtc.setAnswer(data.optString("type"), data.optString("sdp"))
                "rtc-ice" -> rtc.addIce(
                    data.optString("sdpMid").ifEmpty { null },
                    data.optInt("sdpMLineIndex"),
                    data.optString("candidate")
                )
                "rtc-audio" -> rtc.setAudioEnabled(data.optBoolean("enabled", true))
                "rtc-reset" -> {
                    rtc.reset()
                    pushPrefs().edit().putBoolean("call_active", false).apply()
                }
                "push-session" -> {
                    val userId = data.optString("userId")
                    // A blank userId means sign-out: the stored user and cookie are removed and no
                    // token upload follows.
                    if (userId.isBlank()) {
                        pushPrefs().edit().remove("current_user_id").remove("session_cookie").apply()
                    } else {
                        pushPrefs().edit()
                            .putString("current_user_id", userId)
                            .putString("session_cookie", CookieManager.getInstance().getCookie(START_URL).orEmpty())
                            .apply()
                        MyFirebaseMessagingService.ensureTokenUpload(this)
                    }
                }
                "chat-room" -> pushPrefs().edit().putString("active_room_id", data.optString("roomId")).apply()
                "notify" -> NotificationHelper.show(
                    this,
                    data.optString("title"),
                    data.optString("body"),
                    data.optString("url").ifBlank { null }
                )
            }
        }
    }

    private fun postToPage(json: JSONObject) {
        // Moves the post to the UI thread and drops any failure from postMessage.
        runOnUiThread { runCatching { reply?.postMessage(json.toString()) } }
    }

    fun postNativeRtcEvent(event: String, payload: JSONObject) {
        // Example: event ice with payload p is sent as type rtc, event ice, payload p.
        postToPage(JSONObject().put("type", "rtc").put("event", event).put("payload", payload))
    }

    /**
     * Keeps the screen on while guidance runs.
     */
    fun onLumiGuidanceChanged(active: Boolean) {
        if (active) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The drive host is told about guidance in the same call.
        drive.navigation(active)
    }

    private fun startNativeVoiceInput() {
        // Without RECORD_AUDIO, permission is requested and voice starts later from
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), VOICE_PERMISSION)
            return
        }
        // The earlier recognizer, its finish timer and the transcript are all dropped before the
        // new session, so nothing from the old one leaks into it.
        recognizer?.destroy()
        cancelNativeVoiceFinishTimer()
        nativeVoiceTranscript = ""
        nativeVoiceRetryCount = 0
        nativeVoiceStopRequested = false
        // The new generation turns pending restarts for the old recognizer into no-ops.
        val generation = ++nativeVoiceGeneration
        val next = SpeechRecognizer.createSpeechRecognizer(this)
        recognizer = next
        next.setRecognitionListener(NativeVoiceRecognitionListener(generation, this, next))
        next.startListening(voiceIntent())
    }

    /**
     * Free-form Korean recognition with partial results, rebuilt the same way for every restarted
     * segment.
     */
    private fun voiceIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

    internal fun sendAndroidVoiceStatus(status: String) {
        postToPage(JSONObject().put("type", "voice").put("status", status))
    }

    internal fun sendAndroidVoicePartial(text: String) {
        postToPage(JSONObject().put("type", "voice").put("partial", text))
    }

    internal fun notifyAndroidVoiceEnd() {
        postToPage(JSONObject().put("type", "voice").put("end", nativeVoiceTranscript))
    }

    internal fun mergeNativeVoiceSegment(chunk: String): String {
        // Example: " 안녕 " then "하세요" gives "안녕 하세요", while a blank chunk leaves the transcript as
        // it was, trimmed.
        nativeVoiceTranscript = listOf(nativeVoiceTranscript.trim(), chunk.trim())
            .filter(String::isNotBlank)
            .joinToString(" ")
        return nativeVoiceTranscript
    }

    internal fun cancelNativeVoiceFinishTimer() {
        nativeVoiceFinishRunnable?.let(handler::removeCallbacks)
        nativeVoiceFinishRunnable = null
    }

    /**
     * After a short pause with no new speech, input stops and the page gets the whole transcript.
     */
    internal fun scheduleNativeVoiceCompletion(@Suppress("UNUSED_PARAMETER") recognizer: SpeechRecognizer) {
        // Each call restarts the 1.8 second wait, so input ends only after a gap that long since
        // the last call.
        cancelNativeVoiceFinishTimer()
        val finish = Runnable {
            nativeVoiceFinishRunnable = null
            stopNativeVoiceInput()
            notifyAndroidVoiceEnd()
        }
        nativeVoiceFinishRunnable = finish
        handler.postDelayed(finish, 1_800L)
    }

    internal fun restartNativeVoiceSegment(recognizer: SpeechRecognizer, generation: Int, delayMillis: Long = 150L) {
        handler.postDelayed({
            // The restart goes ahead only if no newer start and no stop happened during the delay;
            // otherwise this recognizer is left alone.
            if (generation == nativeVoiceGeneration && !nativeVoiceStopRequested) {
                recognizer.startListening(voiceIntent())
            }
        }, delayMillis)
    }

    internal fun stopNativeVoiceInput() {
        // The flag is set first, so restarts that are already queued see it.
        nativeVoiceStopRequested = true
        cancelNativeVoiceFinishTimer()
        // Failures from stopListening or destroy are ignored, and recognizer is set to null either
        // way.
        recognizer?.let { runCatching { it.stopListening(); it.destroy() } }
        recognizer = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            ERRAND_PERMISSIONS -> errands.permissionsResult()
            // Only the first result is checked, which matches the single RECORD_AUDIO request; a
            // denial sends error and then the end message to the page.
            VOICE_PERMISSION -> if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                startNativeVoiceInput()
            } else {
                sendAndroidVoiceStatus("error")
                notifyAndroidVoiceEnd()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for later reads.
        setIntent(intent)
        // The navigation host may claim the intent first. Otherwise a given extra_url is loaded,
        // and an intent without one leaves the page as it is.
        if (navigation.shouldResume(intent)) return
        intent.getStringExtra("extra_url")?.let { webView.loadUrl(normalizeAppUrl(it)) }
    }

    override fun onResume() {
        super.onResume()
        // chat_foreground is true only between onResume and onPause.
        pushPrefs().edit().putBoolean("chat_foreground", true).apply()
        navigation.onResume()
        drive.onResume()
        errands.onResume()
    }

    override fun onPause() {
        pushPrefs().edit().putBoolean("chat_foreground", false).apply()
        drive.onPause()
        errands.onPause()
        super.onPause()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        navigation.onUserLeaveHint()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        navigation.onPipChanged(isInPictureInPictureMode)
    }

    @Deprecated("Back is handled here for every SDK the app targets")
    override fun onBackPressed() {
        // Back goes first to the navigation host, then to WebView history, and the activity closes
        // only when neither takes it.
        if (navigation.handleBack()) return
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        navigation.close()
        drive.close()
        rtc.reset()
        // call_active is cleared here as well as on rtc-reset, so it is not left true once the
        // activity is gone.
        pushPrefs().edit().putBoolean("call_active", false).apply()
        stopNativeVoiceInput()
        super.onDestroy()
    }
}
