/*
 * Drives MainActivity's errand-receiving bridge and its place and store share bridges under
 * Robolectric. open builds the activity on a URL with window focus and wraps its WebView in
 * WebPage for a given listener and origin. The page's start action makes the app start
 * PlaiErrandReceivingService, which run then creates and starts from the captured intent. Status
 * travels through the service's static message and running fields and back to the page as JSON
 * replies. Every service controller is kept so the @After hook can destroy it.
 */
package com.obneren.aismall

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.webkit.CookieManager
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ErrandShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open; the permission test needs this same activity to answer its permission request.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val services = mutableListOf<ServiceController<PlaiErrandReceivingService>>()

    /** Ends every errand service the test ran, as the system would. */
    @After
    fun destroyServices() = services.forEach { it.destroy() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(url: String, listener: String, origin: String): WebPage {
        controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("extra_url", url)).setup().windowFocusChanged(true)
        return WebPage(controller.get().webView(), listener, origin)
    }

    private fun errands() = open("https://storefront.example/errands", "GARLARIXErrandReceiving", "https://storefront.example")

    /**
     * Sets every precondition for a successful start: fine and coarse location plus notification
     * permission, GPS on, and a shop cookie for storefront.example that the start intent then
     * carries.
     */
    private fun ready() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        CookieManager.getInstance().setCookie("https://storefront.example", "shop=s1")
    }

    /**
     * Robolectric records but does not run a service the app starts, so this builds one from the
     * intent. The start id grows with the list, 1 for the first service.
     */
    private fun run(intent: Intent) = Robolectric.buildService(PlaiErrandReceivingService::class.java, intent)
        .create().startCommand(0, services.size + 1).also { services += it }

    private fun WebPage.last() = JSONObject(replies.last())

    /**
     * Polls up to 250 rounds of 20 ms, draining the looper each time, then asserts once more.
     */
    private fun eventually(condition: () -> Boolean) {
        repeat(250) { if (condition()) return; Thread.sleep(20); idle() }
        assertTrue(condition())
    }

    @Test
    fun errandReceivingStartsReportsAndStops() {
        ready()
        val page = errands()
        // The first reply only says that location and participation are being checked.
        page.send("""{"action":"start","userId":"u1"}""")
        assertEquals("현재 위치와 참여 상태를 확인하고 있습니다.", page.last().getString("message"))
        // The cookie read from CookieManager reaches the service as the cookie extra.
        val start = shadowOf(app).nextStartedService
        assertEquals("shop=s1", start.getStringExtra("cookie"))
        val service = run(start)
        // The foreground notification states a four-hour limit, the same limit the time-limit test
        // reaches by idling four hours.
        val status = shadowOf(service.get()).lastForegroundNotification
        assertEquals("현재 위치 확인 중 · 최대 4시간 · 언제든 종료 가능", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The API call stops at the empty header name the code hides; the service shows its retry status.
        eventually { PlaiErrandReceivingService.message.startsWith("연결 재시도 중") }
        // While it retries, the service still counts as running.
        page.send("""{"action":"status"}""")
        assertTrue(page.last().getBoolean("running"))
        assertEquals("연결 재시도 중 · 네트워크와 위치를 확인해 주세요.", page.last().getString("message"))

        // The notification's stop action is a PendingIntent. Its saved intent, delivered back to
        // the same service, makes it stop itself and leave a final message that status then
        // reports.
        val stop = shadowOf(status.actions.single { it.title == "요청 받기 끄기" }.actionIntent).savedIntent
        service.withIntent(stop).startCommand(0, 9)
        idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        page.send("""{"action":"status"}""")
        assertEquals(JSONObject().put("running", false).put("message", "요청 받기를 종료했습니다.").toString(), page.replies.last())
    }

    @Test
    fun permissionsAreAskedAndStartRunsOnGrantElseMessages() {
        // Only the cookie is set, so start must first ask for location permission.
        CookieManager.getInstance().setCookie("https://storefront.example", "shop=s1")
        val page = errands()
        val activity = controller.get()
        page.send("""{"action":"start","userId":"u1"}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // Denying leaves receiving off, with a message asking for precise location and
        // notification permission.
        activity.answerPermissions(granted = false)
        assertEquals("정확한 위치와 알림 권한을 허용한 뒤 요청 받기를 켜 주세요.", page.last().getString("message"))

        // The second start request is still waiting when ready() grants the permissions, so
        // answering with a grant lets it start the service.
        page.send("""{"action":"start","userId":"u1"}""")
        ready()
        activity.answerPermissions(granted = true)
        assertEquals(PlaiErrandReceivingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // With no cookie, start stops at a login prompt.
        CookieManager.getInstance().removeAllCookies(null)
        page.send("""{"action":"start","userId":"u1"}""")
        assertEquals("EXAMPLESHOP에 로그인해 주세요.", page.last().getString("message"))

        page.send("""{"action":"stop"}""")
        assertEquals("요청 받기를 종료했습니다.", page.last().getString("message"))
    }

    @Test
    fun locationOffAndTheFourHourLimitEndTheService() {
        ready()
        // Starting the service directly with both extras skips the page and its permission checks.
        val intent = Intent(app, PlaiErrandReceivingService::class.java).putExtra("cookie", "shop=s1").putExtra("userId", "u1")
        // With both the GPS and network providers off, the service refuses at once and asks for
        // location to be turned on.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        run(intent)
        assertEquals("휴대폰 위치 기능을 켜 주세요.", PlaiErrandReceivingService.message)
        idle()
        // Destroyed now and dropped from the list, so the second run starts fresh and @After does
        // not destroy it twice.
        services.removeAt(0).destroy()

        // One enabled provider is enough to run. Idling four hours of looper time reaches the
        // limit, which stops the service with its end message.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val service = run(intent)
        assertTrue(PlaiErrandReceivingService.running)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4))
        assertEquals("요청 받기 4시간이 끝났습니다. 앱에서 다시 켜 주세요.", PlaiErrandReceivingService.message)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun placeShareOpensAChooserOnceWithinTheGap() {
        // The share page listens as GARLARIXNativeShare on the app.example origin.
        val page = open("https://app.example/neighborhood", "GARLARIXNativeShare", "https://app.example")
        val link = "https://app.example/neighborhood/maps?place=9"
        page.send(JSONObject().put("id", "r1").put("type", "share-place").put("name", "성수 카페")
            .put("address", "서울 성동구").put("url", link).toString())
        // Opening the chooser replies opened with the request id; the shared text is the name,
        // address and link on separate lines.
        assertEquals("""{"id":"r1","status":"opened"}""", page.replies.last())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("성수 카페\n서울 성동구\n$link", send.getStringExtra(Intent.EXTRA_TEXT))

        // A second request within the gap after the first is refused with error.
        page.send(JSONObject().put("id", "r2").put("type", "share-place").put("name", "a").put("url", link).toString())
        assertEquals("""{"id":"r2","status":"error"}""", page.replies.last())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Once two seconds have passed, a link on another host is still refused.
        page.send(JSONObject().put("id", "r3").put("type", "share-place").put("name", "a").put("url", "https://evil.example/neighborhood/maps").toString())
        assertEquals("""{"id":"r3","status":"error"}""", page.replies.last())
        // A request without an id gets no reply at all, so only three replies exist.
        page.send("""{"type":"share-place","name":"a","url":"$link"}""")
        assertEquals(3, page.replies.size)
    }

    @Test
    fun storeShareOpensAChooserForTheShownStoreOnly() {
        // The store id is the 24-character id in the current page URL; a share for any other id is
        // ignored with no reply.
        val id = "0123456789abcdef01234567"
        val page = open("https://app.example/stores/$id", "PLAIMallStoreShare", "https://app.example")
        page.send("""{"storeId":"abcdefabcdefabcdefabcdef","title":"다른 상점"}""")
        assertTrue(page.replies.isEmpty())
        page.send("""{"storeId":"$id","title":"봄꽃 상회"}""")
        assertEquals("""{"ok":true}""", page.replies.single())
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title followed by the app name, then the store URL on the next
        // line.
        assertEquals("봄꽃 상회 · PLAiMall\nhttps://app.example/stores/$id", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
