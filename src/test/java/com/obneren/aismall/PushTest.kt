/*
 * Tests push messaging: token upload, session commands from the page, chat and call notifications,
 * and the unread badge. Pushes are fed by starting MyFirebaseMessagingService with Firebase's
 * intent actions. Results are read from the aismall_push preferences, the shadow
 * NotificationManager and the intents the app starts. Upload tests run appServer, a MockWebServer
 * on port 443 that serves the certificate under the app alias of the JVM trust store, and read the
 * request the app made. Page commands go through WebPage on MainActivity's WebView with the
 * GARLARIXNative listener.
 */
package com.obneren.aismall

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.webkit.CookieManager
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read on each use; the tests seed and check the keys the app writes: session_cookie,
     * current_user_id, fcm_token, unread_count, call_active and chat_notification_ids.
     */
    private val prefs get() = app.getSharedPreferences("aismall_push", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun grantNotifications() {
        // Granted before each test so the app can post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Wraps each pair as a string extra on an intent with the given action.
     */
    private fun intent(action: String, extras: Array<out Pair<String, String>>) =
        Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } }

    /**
     * Delivers one push as a Firebase MESSAGING_EVENT service start.
     */
    private fun message(vararg extras: Pair<String, String>) {
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent("com.google.firebase.MESSAGING_EVENT", extras))
            .create().startCommand(0, 1)
    }

    /** app.example is 127.0.0.1 in the JVM's hosts file, and its certificate is the JVM's trust store. */
    private fun appServer(): MockWebServer {
        val password = "changeit".toCharArray()
        // The trust store is a PKCS12 file; the key and certificate stored under the app alias
        // become the server's TLS identity.
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) } }
        val certificate = store.getCertificate("app") as X509Certificate
        val held = HeldCertificate(KeyPair(certificate.publicKey, store.getKey("app", password) as PrivateKey), certificate)
        return MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
            // One empty 200 response is queued, enough for the single request a test expects.
            enqueue(MockResponse())
            // Port 443, so the app's https URL for app.example reaches this server without naming
            // a port.
            start(443)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun page(): WebPage {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return WebPage(activity.webView(), "GARLARIXNative", "https://app.example")
    }

    /**
     * Fails unless exactly one posted notification has that title.
     */
    private fun titled(title: String) =
        notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /**
     * The badge is the notification with id 990001; the result is null when it is not posted.
     */
    private fun badgeText() = notifications.getNotification(990001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun newTokenIsKeptAndUploadedWithTheSavedSession() = appServer().use { server ->
        prefs.edit().putString("session_cookie", "sid=s1").putString("current_user_id", "u-1").commit()
        // NEW_TOKEN stores the token and, when a cookie and a user are saved, posts it to
        // /app/push/register.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent("com.google.firebase.messaging.NEW_TOKEN", arrayOf("token" to "tok-9")))
            .create().startCommand(0, 1)
        idle()

        assertEquals("tok-9", prefs.getString("fcm_token", null))
        // takeRequest blocks up to 10 s, so an upload made in the background still arrives.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/app/push/register", request.path)
        assertEquals("sid=s1", request.getHeader("Cookie"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("tok-9", body.getString("token"))
        assertEquals("u-1", body.getString("userId"))
    }

    @Test
    fun tokenIsNotSentWithoutCookieOrUser() = appServer().use { server ->
        prefs.edit().putString("current_user_id", "u-1").commit()
        // The user is saved but the cookie is not, so nothing is sent.
        MyFirebaseMessagingService.sendTokenToServer(app, "tok-1")
        prefs.edit().putString("session_cookie", "sid=s1").remove("current_user_id").commit()
        // The cookie is saved but the user is not, so again nothing is sent; the 1 s wait for a
        // request returns null.
        MyFirebaseMessagingService.sendTokenToServer(app, "tok-1")
        idle()
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun pushSessionFromThePageSavesUserAndCookieThenUploads() = appServer().use { server ->
        val page = page()
        // The cookie is set after the page loads and is read when push-session arrives; the user
        // id is saved, and the upload carries both.
        CookieManager.getInstance().setCookie("https://app.example", "sid=p2")
        page.send("""{"command":"push-session","userId":"u-17"}""")
        idle()

        assertEquals("u-17", prefs.getString("current_user_id", null))
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("sid=p2", request.getHeader("Cookie"))
        assertEquals("u-17", JSONObject(request.body.readUtf8()).getString("userId"))

        // An empty userId clears both the saved user and the saved cookie.
        page.send("""{"command":"push-session","userId":""}""")
        assertFalse(prefs.contains("current_user_id") || prefs.contains("session_cookie"))
    }

    @Test
    fun chatMessagePostsNotificationWithSoundBadgeAndLink() {
        // A chat push posts on the main channel with the chat_short sound, shows the badge for 4
        // unread messages, and opens the room URL made absolute on app.example.
        message("title" to "민지", "body" to "안녕하세요", "url" to "/chat/rooms/3", "roomId" to "3", "unreadCount" to "4")

        val chat = titled("민지")
        assertEquals(NotificationHelper.CHANNEL_ID, chat.channelId)
        val sound = "android.resource://com.obneren.aismall/${R.raw.chat_short}"
        assertEquals(sound, app.getSystemService(NotificationManager::class.java).getNotificationChannel(chat.channelId).sound.toString())
        assertEquals("읽지 않은 메시지 4개", badgeText())
        val tap = shadowOf(chat.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://app.example/chat/rooms/3", tap.getStringExtra("extra_url"))
    }

    @Test
    fun openRoomShowsNothingAndActiveCallOnlyUpdatesTheBadge() {
        val page = page()
        // While room 3 is open, a push for it posts nothing and resets the unread count to 0.
        page.send("""{"command":"chat-room","roomId":"3"}""")
        message("title" to "민지", "body" to "b", "roomId" to "3", "unreadCount" to "5")
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(0, prefs.getInt("unread_count", -1))

        // During a call, a chat push for another room only updates the badge, here to 2.
        page.send("""{"command":"rtc-offer","callId":"c1"}""")
        message("title" to "준호", "body" to "b", "roomId" to "8", "unreadCount" to "2")
        assertEquals(listOf("읽지 않은 메시지 2개"), notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })

        // rtc-reset clears call_active.
        page.send("""{"command":"rtc-reset"}""")
        assertFalse(prefs.getBoolean("call_active", true))

        // A call offered in an activity that is then destroyed does not suppress later
        // notifications; with a new page open, a push for room 9 is shown.
        val closed = Robolectric.buildActivity(MainActivity::class.java).setup()
        WebPage(closed.get().webView(), "GARLARIXNative", "https://app.example").send("""{"command":"rtc-offer","callId":"c2"}""")
        closed.destroy()
        page()
        message("title" to "수진", "body" to "b", "roomId" to "9", "unreadCount" to "3")
        assertNotNull(titled("수진"))
    }

    @Test
    fun incomingCallShowsOverlayOrCallNotificationAndEnds() {
        // A call push starts IncomingCallOverlayService rather than posting a notification itself.
        message("type" to "call", "roomId" to "r1", "callId" to "c1", "callMode" to "video", "callerName" to "김철수", "url" to "/chat/rooms/r1/call")
        val start = shadowOf(app).nextStartedService
        assertEquals(IncomingCallOverlayService::class.java.name, start.component!!.className)

        // With overlay permission the service adds one overlay view; accepting opens MainActivity
        // at the call URL and removes the overlay.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildService(IncomingCallOverlayService::class.java, start).create().startCommand(0, 1)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val overlay = windows.views.single()
        assertTrue(overlay.texts().containsAll(listOf("김철수", "영상 통화", "수락", "거절")))
        assertTrue(overlay.click("수락"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("https://app.example/chat/rooms/r1/call", opened.getStringExtra("extra_url"))
        assertTrue(windows.views.isEmpty())

        // Without overlay permission, the same start posts a call notification keyed by room,
        // whose full-screen intent opens IncomingCallActivity.
        ShadowSettings.setCanDrawOverlays(false)
        Robolectric.buildService(IncomingCallOverlayService::class.java, start).create().startCommand(0, 1)
        val call = notifications.getNotification(NotificationHelper.callNotificationId("r1"))
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(call.fullScreenIntent).savedIntent.component!!.className)

        // call_end for the room cancels its call notification and sends DISMISS to the overlay
        // service.
        message("type" to "call_end", "roomId" to "r1")
        assertNull(notifications.getNotification(NotificationHelper.callNotificationId("r1")))
        assertEquals(IncomingCallOverlayService.DISMISS, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun callPopupOpensWhenTheOverlayServiceCannotStart() {
        val push = intent("com.google.firebase.MESSAGING_EVENT", arrayOf("type" to "call", "roomId" to "r2", "callerName" to "이수진"))
        val controller = Robolectric.buildService(MyFirebaseMessagingService::class.java, push).create()
        // Swaps the service's base context through reflection for one whose startService throws,
        // as when a background start is refused.
        val base = ContextWrapper::class.java.getDeclaredField("mBase").apply { isAccessible = true }
        base.set(controller.get(), object : ContextWrapper(base.get(controller.get()) as Context) {
            override fun startService(service: Intent): ComponentName = throw IllegalStateException("background start refused")
        })
        controller.startCommand(0, 1)

        // With the overlay service refused, the push opens IncomingCallActivity directly.
        val popup = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, popup.component!!.className)
        // Posts the room's call notification so the test can show that declining cancels it.
        NotificationHelper.showCallNotification(app, "", "", "", "r2", "", "이수진", "", "", "")
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, popup).setup().get()
        val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        // Without a callMode extra, the popup shows a voice call.
        assertTrue(view.texts().containsAll(listOf("이수진", "음성 통화")))
        // Declining finishes the popup and removes the r2 call notification.
        assertTrue(view.click("거절"))
        assertTrue(activity.isFinishing)
        assertNull(notifications.getNotification(NotificationHelper.callNotificationId("r2")))
    }

    @Test
    fun notifyFromThePageShowsTheNotification() {
        // notify from the page posts a notification whose link is made absolute on app.example.
        page().send("""{"command":"notify","title":"주문 완료","body":"배송을 시작합니다","url":"/orders/5"}""")
        val shown = titled("주문 완료")
        assertEquals("배송을 시작합니다", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("https://app.example/orders/5", shadowOf(shown.contentIntent).savedIntent.getStringExtra("extra_url"))
    }

    @Test
    fun badgeRules() {
        // A non-numeric unreadCount is counted as 1.
        message("title" to "a", "body" to "b", "roomId" to "4", "unreadCount" to "many")
        assertEquals("읽지 않은 메시지 1개", badgeText())
        assertEquals(1, prefs.getInt("unread_count", 0))

        // A negative count clears the badge and stores 0, while the set of chat notification ids
        // is kept.
        NotificationHelper.updateUnreadBadge(app, -2)
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(0, prefs.getInt("unread_count", -1))
        assertNotNull(prefs.getStringSet("chat_notification_ids", null))
    }
}
