package kr.garlarix.suite

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import com.obneren.aismall.MainActivity
import com.obneren.aismall.click
import com.obneren.aismall.texts
import com.obneren.aismall.webView
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SuiteSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val account = "a".repeat(64)

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun mallPagesAreCoveredWhileCheckingThenShowTheUntrustedSource() {
        // Each test has a new application; the session installed for an earlier one is dropped.
        SuiteSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = SuiteSession.SOURCE
            signatures = arrayOf(Signature(ByteArray(32) { 7 }))
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("extra_url", "https://shop.suite.example/home")).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val unavailable = "PLAIFOR 계정 연결을 확인할 수 없습니다.\n잠시 후 다시 시도해 주세요."
        val settle = { repeat(250) { if (!content.texts().contains(unavailable)) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } } }
        settle()
        assertTrue(content.texts().containsAll(listOf(unavailable, "PLAIFOR 열기", "다시 확인")))
        assertTrue(content.click("다시 확인"))
        assertEquals(listOf("PLAIFOR 계정을 확인하고 있습니다."), content.texts().filter { it.startsWith("PLAIFOR") })
        settle()
        assertTrue(content.texts().contains(unavailable))
        val changed = shadowOf(app).broadcastIntents.last { it.action == "com.obneren.aismall.SUITE_SESSION_CHANGED" }
        assertFalse(changed.getBooleanExtra("connected", true))

        val client = shadowOf(activity.webView()).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), request("https://hub.suite.example/auth/login?next=/")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("https://shop.suite.example/cart")))
    }

    @Test
    fun sessionCookieRules() {
        assertEquals("connect.sid=abc", SuiteSession.sessionCookie("a=1; connect.sid=abc; connect.sid=abc"))
        assertNull(SuiteSession.sessionCookie("connect.sid=abc; connect.sid=def"))
        assertNull(SuiteSession.sessionCookie("connect.sid="))
        assertNull(SuiteSession.sessionCookie("connect.sid=" + "x".repeat(4097)))
        assertNull(SuiteSession.sessionCookie("a=1"))
        assertNull(SuiteSession.sessionCookie(null))
    }

    @Test
    fun handoffRules() {
        val origin = "https://shop.suite.example"
        val good = """<script>location.replace("https:\/\/shop.suite.example\/obneren\/consume?token=ab_c.d-e");</script>"""
        assertEquals("https://shop.suite.example/obneren/consume?token=ab_c.d-e", SuiteSession.handoff(good, origin))
        assertEquals("HANDOFF_MISSING", assertThrows(IOException::class.java) { SuiteSession.handoff("<p></p>", origin) }.message)
        listOf(
            "https://evil.example/obneren/consume?token=a.b",
            "https://shop.suite.example:443/obneren/consume?token=a.b",
            "https://shop.suite.example/obneren/consume?token=a.b#x",
            "https://shop.suite.example/other?token=a.b",
            "https://shop.suite.example/obneren/consume?token=ab"
        ).forEach { url ->
            assertEquals(url, "INVALID_HANDOFF",
                assertThrows(IOException::class.java) { SuiteSession.handoff("location.replace(\"$url\");", origin) }.message)
        }
    }

    @Test
    fun sameAccountAndHexRules() {
        val signedIn = JSONObject().put("authenticated", true).put("accountKey", account)
        assertTrue(SuiteSession.sameAccount(signedIn, account))
        assertFalse(SuiteSession.sameAccount(JSONObject().put("authenticated", false).put("accountKey", account), account))
        assertFalse(SuiteSession.sameAccount(signedIn, "b".repeat(64)))
        assertFalse(SuiteSession.sameAccount(JSONObject().put("authenticated", true).put("accountKey", "A".repeat(64)), "A".repeat(64)))
        assertFalse(SuiteSession.hex("a".repeat(63)))
    }
}
