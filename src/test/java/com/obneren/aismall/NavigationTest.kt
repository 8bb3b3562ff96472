/*
 * Covers turn-by-turn guidance as seen from the page, the location service and the activity
 * window. openMap loads MainActivity on the navigation URL and wraps its WebView for the
 * GARLARIXNavigationHost listener. A state command from the page makes the app start
 * PlaiNavigationLocationService, which startGuidance builds from the captured intent. Fixes fed to
 * the shadow LocationManager reach the page as location replies, and state replies report active
 * and pip. Guidance ends through the notification action, the back dialogs or leaving the
 * navigation pages. Permission is granted with allowLocation before openMap, and every service
 * created is destroyed after the test.
 */
package com.obneren.aismall

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read afresh on each use through the shadow of the system LocationManager, which enables
     * providers and injects fixes.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only after openMap or guiding has set controller.
     */
    private val activity get() = controller.get()
    private lateinit var page: WebPage

    private val services = mutableListOf<ServiceController<PlaiNavigationLocationService>>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Ends every location service the test ran, as the system would, so no fix outlives the test. */
    @After
    fun destroyServices() = services.forEach { it.destroy() }

    private fun openMap() {
        controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("extra_url", "https://shop.example/navigation")).setup()
        page = WebPage(activity.webView(), "GARLARIXNavigationHost", "https://shop.example")
    }

    /**
     * Drains the queue of stopped-service intents and reports whether any was for the location
     * service; because it drains, a second call sees only later stops.
     */
    private fun locationServiceStopped() = generateSequence { shadowOf(app).nextStoppedService }
        .any { it.component?.className == PlaiNavigationLocationService::class.java.name }

    /**
     * Returns only the state replies, in order, so last() is the newest state.
     */
    private fun states() = page.replies.map(::JSONObject).filter { it.getString("type") == "state" }

    /** The page starts guidance; the system runs the location service it asked for. */
    private fun startGuidance(): ServiceController<PlaiNavigationLocationService> {
        page.send("""{"command":"state","active":true}""")
        // Robolectric records the intent the app starts but does not run the service, so the test
        // runs it with start id 1.
        val start = shadowOf(app).nextStartedService
        assertEquals(PlaiNavigationLocationService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(PlaiNavigationLocationService::class.java, start).create().startCommand(0, 1)
        services += service
        idle()
        return service
    }

    private fun allowLocation(provider: String = LocationManager.GPS_PROVIDER) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(provider, true)
    }

    private fun guiding(provider: String = LocationManager.GPS_PROVIDER) {
        allowLocation(provider)
        openMap()
        startGuidance()
    }

    /**
     * A fix at a fixed point with 12 m accuracy by default. ageMillis moves its elapsed-realtime
     * stamp back so the fix looks older, and a null accuracy leaves accuracy unset.
     */
    private fun fix(ageMillis: Long = 0, accuracy: Float? = 12f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 37.5665; longitude = 126.978
        accuracy?.let { this.accuracy = it }
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000
    }

    @Test
    fun guidanceRunsTheLocationServiceAndStreamsFixes() {
        allowLocation()
        openMap()
        // hello asks for the current state; before guidance there is exactly one state reply, and
        // it is inactive.
        page.send("""{"command":"hello"}""")
        assertFalse(states().single().getBoolean("active"))

        val service = startGuidance()
        val notice = shadowOf(service.get()).lastForegroundNotification
        assertEquals("플레이스 루미 길안내 중", notice.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(states().last().getBoolean("active"))
        // Guidance keeps the screen on through the window flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // The injected fix reaches the page as a location reply once the looper runs.
        locations.simulateLocation(fix())
        idle()
        val location = JSONObject(page.replies.last())
        assertEquals("location", location.getString("type"))
        assertEquals(37.5665, location.getDouble("latitude"), 1e-9)

        // The end action goes to a new service instance with start id 2. It clears active, stops
        // the service, calls stopNavigation in the page and drops keep-screen-on.
        val stop = shadowOf(notice.actions.single { it.title == "길안내 종료" }.actionIntent).savedIntent
        Robolectric.buildService(PlaiNavigationLocationService::class.java, stop).create().startCommand(0, 2)
        idle()
        assertFalse(states().last().getBoolean("active"))
        assertTrue(locationServiceStopped())
        assertTrue(shadowOf(activity.webView()).lastEvaluatedJavascript.contains("stopNavigation"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun withoutLocationPermissionTheServiceStopsWithItsError() {
        openMap()
        // Without location permission the service stops itself; destroying it then sends the page
        // an inactive state with the permission-revoked error.
        val service = startGuidance()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Removed from the list so @After does not destroy it a second time.
        services.remove(service)
        service.destroy()
        idle()
        assertEquals("위치 권한이 해제되었습니다.", states().last().getString("error"))
        assertFalse(states().last().getBoolean("active"))
    }

    @Test
    fun leavingTheMapFloatsItOrUsesPictureInPicture() {
        // Guidance runs here on the network provider alone.
        guiding(LocationManager.NETWORK_PROVIDER)
        val webView = activity.webView()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

        // With overlay permission, leaving the app moves the same WebView into a floating window
        // added to the window manager.
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().userLeaving()
        val floating = webView.parent as android.view.ViewGroup
        assertTrue(floating in windows.views)
        // Child 1 of the floating window starts the app with ACTION_RESUME. Handling it puts the
        // same WebView back into the activity and removes the window, while the last loaded URL
        // stays the navigation page.
        floating.getChildAt(1).performClick()
        val resume = shadowOf(app).nextStartedActivity
        assertEquals(PlaiNavigationLocationService.ACTION_RESUME, resume.action)
        controller.newIntent(resume).resume()
        assertSame(webView, activity.webView())
        assertFalse(floating in windows.views)
        assertEquals("https://shop.example/navigation", shadowOf(webView).lastLoadedUrl)

        // Without overlay permission the WebView stays in the activity; entering
        // picture-in-picture sends a pip state and calls setPip(true) in the page.
        ShadowSettings.setCanDrawOverlays(false)
        controller.pause().userLeaving()
        assertSame(webView, activity.webView())
        activity.onPictureInPictureModeChanged(true, Configuration())
        assertTrue(states().last().getBoolean("pip"))
        assertEquals("window.GarlarixNativeNavigation?.setPip(true);", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun backAsksBeforeEndingGuidanceThenLeavesTheMap() {
        guiding()
        // While guiding, back asks whether to end guidance; dismissing the dialog leaves guidance
        // on.
        activity.onBackPressed()
        assertEquals("길안내를 종료할까요?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Once the page reports inactive, back offers to close the app. Confirming evaluates
        // JavaScript in the page, and a true answer loads the shop home.
        page.send("""{"command":"state","active":false}""")
        activity.onBackPressed()
        val exit = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("플레이스 루미를 종료할까요?", shadowOf(exit).title)
        exit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val webView = activity.webView()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("https://shop.example", shadowOf(webView).lastLoadedUrl)

        // After the home page loads, back finishes the activity.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://shop.example", null)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://shop.example")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheNavigationPagesEndsGuidance() {
        guiding()
        val webView = activity.webView()
        // Starting to load a page outside the navigation path stops the location service.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://shop.example/cart", null)
        assertTrue(locationServiceStopped())
    }

    @Test
    fun recentLocationNeedsAFreshAccurateFix() {
        allowLocation()
        // Built without an intent so the test can call onLocationChanged directly.
        val service = Robolectric.buildService(PlaiNavigationLocationService::class.java).create().startCommand(0, 1)
            .also { services += it }.get()
        // A fix 3.5 s old with 20 m accuracy counts as recent; after 7 more seconds, when it is
        // 10.5 s old, it no longer does.
        service.onLocationChanged(fix(ageMillis = 3_500, accuracy = 20f))
        assertNotNull(PlaiNavigationLocationService.recentLocation())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertNull(PlaiNavigationLocationService.recentLocation())
        // A fresh fix is still refused at 150 m accuracy, or when it has no accuracy at all.
        service.onLocationChanged(fix(accuracy = 150f))
        assertNull(PlaiNavigationLocationService.recentLocation())
        service.onLocationChanged(fix(accuracy = null))
        assertNull(PlaiNavigationLocationService.recentLocation())
    }

    @Test
    fun shouldResumeKeepsTheMapOnlyWhileGuiding() {
        allowLocation()
        openMap()
        val loaded = { shadowOf(activity.webView()).lastLoadedUrl }
        controller.newIntent(Intent(PlaiNavigationLocationService.ACTION_RESUME).putExtra("extra_url", "/a"))
        assertEquals("https://app.example/a", loaded())

        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("extra_url", "https://shop.example/navigation"))
        // During guidance, a resume intent and a plain launch both keep the map; only a launch
        // that names an extra_url loads another page.
        startGuidance()
        controller.newIntent(Intent(PlaiNavigationLocationService.ACTION_RESUME).putExtra("extra_url", "/b"))
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals("https://shop.example/navigation", loaded())
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("extra_url", "/orders"))
        assertEquals("https://app.example/orders", loaded())
    }
}
