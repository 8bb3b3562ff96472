/*
 * Robolectric tests of MainActivity start-up. The launcher intent is expected to load START_URL
 * and register each bridge name listed. An extra_url path is expected to open on the start page.
 * normalizeAppUrl is expected to keep absolute http and https URLs and turn blank input and other
 * schemes into the start page.
 */
package com.obneren.aismall

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * setup runs create, start and resume, so onCreate has already loaded its URL before the
     * assertions.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun launcherIntentLoadsStartPageAndRegistersEveryListener() {
        val context = RuntimeEnvironment.getApplication()
        val activity = launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        println("MainActivity started from its launcher intent, showing ${activity.webView().url}")

        assertEquals("https://app.example", shadowOf(activity.webView()).lastLoadedUrl)
        // Only checks that these names are present; more listeners may be registered as well.
        assertTrue(ShadowWebViewCompat.listeners.keys.containsAll(setOf(
            "GARLARIXNative", "GARLARIXNavigationHost", "GARLARIXDriveRecording",
            "GARLARIXErrandReceiving", "GARLARIXNativeShare", "PLAIMallStoreShare"
        )))
    }

    @Test
    fun extraUrlPathOpensOnTheStartPage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("extra_url", "/chat/rooms/7")
        assertEquals("https://app.example/chat/rooms/7", shadowOf(launch(intent).webView()).lastLoadedUrl)
    }

    @Test
    fun normalizeAppUrlRules() {
        assertEquals("https://app.example", MainActivity.normalizeAppUrl(" "))
        assertEquals("https://other.example/x", MainActivity.normalizeAppUrl("https://other.example/x"))
        assertEquals("http://app.example/a", MainActivity.normalizeAppUrl("http://app.example/a"))
        // A javascript: URL never reaches the WebView; it falls back to START_URL.
        assertEquals("https://app.example", MainActivity.normalizeAppUrl("javascript:alert(1)"))
    }
}
