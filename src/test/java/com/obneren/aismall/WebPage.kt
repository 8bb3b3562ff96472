package com.obneren.aismall

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** Robolectric's WebView has no web-message provider: this answers that the feature exists. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(@Suppress("UNUSED_PARAMETER") feature: String) = true
    }
}

/** Records each web-message listener by its name, so a test can play the page's part. */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        val listeners = mutableMapOf<String, WebViewCompat.WebMessageListener>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            @Suppress("UNUSED_PARAMETER") webView: WebView,
            name: String,
            @Suppress("UNUSED_PARAMETER") origins: Set<String>,
            listener: WebViewCompat.WebMessageListener
        ) {
            listeners[name] = listener
        }

        @JvmStatic
        @Resetter
        fun reset() = listeners.clear()
    }
}

/** The page's side of one listener: what it posts, and the replies it gets back. */
class WebPage(private val webView: WebView, private val name: String, private val origin: String) {
    val replies = mutableListOf<String>()
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            replies += message
        }

        override fun postMessage(message: ByteArray) = Unit
    }

    private val listener = ShadowWebViewCompat.listeners.getValue(name)

    fun send(json: String) = listener.onPostMessage(webView, WebMessageCompat(json), Uri.parse(origin), true, proxy)
}

fun MainActivity.webView(): WebView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** Every text shown in a view tree, and a click on the button with the given label. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.click(label: String): Boolean = when {
    this is TextView && text.toString() == label -> performClick()
    this is ViewGroup -> (0 until childCount).any { getChildAt(it).click(label) }
    else -> false
}

/** Answers the activity's last permission request as the system does, granting first when asked to. */
fun MainActivity.answerPermissions(granted: Boolean) {
    val request = org.robolectric.Shadows.shadowOf(this).lastRequestedPermission
    if (granted) org.robolectric.Shadows.shadowOf(application).grantPermissions(*request.requestedPermissions)
    val result = if (granted) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
    val data = android.content.Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
    org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(this, "dispatchRequestPermissionsResult",
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent::class.java, data))
}
