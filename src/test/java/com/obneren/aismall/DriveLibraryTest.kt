/*
 * Exercises the drive-recording bridge and the clip library under Robolectric. A test opens
 * MainActivity on a navigation URL, wraps its WebView in WebPage to send JSON commands and read
 * replies, then checks the dialog, the files on disk and the intents the library starts. The clip
 * helper writes clips straight into PlaiDriveFiles' folders, so each test sets up its disk state
 * before any page or dialog reads it. Background work is awaited with eventually, which polls and
 * drains the main looper. The logic in PlaiDriveLibraryIndex and PlaiDriveFiles is also checked
 * directly, with no UI.
 */
package com.obneren.aismall

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import java.io.File
import java.util.Calendar
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DriveLibraryTest {
    /**
     * Robolectric's application context; every file helper and system service in these tests goes
     * through it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the paused main looper, so posted UI updates land before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition first and returns at once when it holds. Otherwise it polls up to 250
     * times, 20 ms apart, draining the looper each round, for about 5 seconds in all. It then
     * asserts once more, so a timeout fails while the condition is still false.
     */
    private fun eventually(condition: () -> Boolean) {
        repeat(250) { if (condition()) return; Thread.sleep(20); idle() }
        assertTrue(condition())
    }

    /**
     * Builds a local-time epoch in September 2026 with seconds and milliseconds zeroed; for
     * example, at(10, 8, 19) is 08:19:00 on the 10th, the time text the library shows for that
     * clip.
     */
    private fun at(day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { set(2026, Calendar.SEPTEMBER, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /** A finished clip as the recorder leaves it: lumi-<time>-<uuid>.mp4 with its .json sidecar. */
    private fun clip(time: Long, folder: File = PlaiDriveFiles.directory(app), extension: String = "mp4", bytes: Int = 2_000): File =
        File(folder, "lumi-$time-${UUID.randomUUID()}.$extension").apply {
            // The content is zeros and only its length matters; in the recovery test, the 100-byte
            // part is the one expected to be removed.
            writeBytes(ByteArray(bytes))
            // Writes the sidecar JSON next to the clip, with createdAt equal to the time in the
            // file name and uploaded set to false.
            PlaiDriveFiles.saveMetadata(this, JSONObject().put("createdAt", time).put("uploaded", false))
        }

    /**
     * Each call builds a new MainActivity on the navigation URL and returns a page that talks to
     * its GARLARIXDriveRecording listener from the app.shop.example origin.
     */
    private fun drivePage(): WebPage {
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("extra_url", "https://app.shop.example/navigation")).setup().get()
        return WebPage(activity.webView(), "GARLARIXDriveRecording", "https://app.shop.example")
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order; it
     * returns null when no view of that type exists.
     */
    private fun View.first(type: Class<out View>): View? = when {
        type.isInstance(this) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).first(type) }
        else -> null
    }

    @Test
    fun driveStatusIsRetiredWithTheNetworkAndFilesOpensTheLibrary() {
        val page = drivePage()
        // The reply to status is a drive-recording message that reports the recorder as retired.
        page.send("""{"command":"status"}""")
        val status = JSONObject(page.replies.last())
        assertEquals("drive-recording", status.getString("type"))
        assertTrue(status.getBoolean("retired"))

        // Marks the active network as validated, unmetered Wi-Fi so the next reply reports
        // networkWifi as true.
        val networks = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(networks).setNetworkCapabilities(networks.activeNetwork, wifi)
        // Even an unknown command gets a reply carrying the networkWifi field.
        page.send("""{"command":"anything"}""")
        assertTrue(JSONObject(page.replies.last()).getBoolean("networkWifi"))

        // files opens the library dialog on the activity, and the test finds it as the latest
        // shown dialog.
        page.send("""{"command":"files"}""")
        assertTrue(ShadowDialog.getLatestDialog() is PlaiDriveLibraryDialog && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun libraryListsFiltersPagesOpensDeletesAndProtects() {
        // Twenty clips a minute apart from 08:00 on the 10th, plus a later clip and an incident
        // clip on the 11th, make 22 listed clips; the .part file is not counted.
        val clips = (0 until 20).map { clip(at(10, 8, it)) }
        val newest = clip(at(11, 9, 5))
        val incident = clip(at(11, 7, 0), PlaiDriveFiles.incidentDirectory(app))
        clip(at(11, 6, 0), extension = "part")
        drivePage().send("""{"command":"files"}""")
        val dialog = ShadowDialog.getLatestDialog() as PlaiDriveLibraryDialog
        val root = dialog.window!!.decorView
        // The list fills in the background, so the test waits until the count line appears.
        eventually { root.texts().any { it.startsWith("22개") } }

        val texts = root.texts()
        assertTrue(texts.contains("1 / 2페이지 · 22개"))
        // Clips are listed newest first under one date header per day: the 11th shows 09:05 and
        // then the incident clip at 07:00, and the 10th starts with its latest clip, 08:19.
        assertEquals(listOf("2026.09.11 금요일", "09:05:00", "07:00:00", "2026.09.10 목요일", "08:19:00"),
            texts.filter { it.startsWith("2026.") || it.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) }.take(5))
        assertTrue(root.click("다음"))
        assertTrue(root.texts().contains("2 / 2페이지 · 22개"))

        (root.first(EditText::class.java) as EditText).setText("09-11")
        assertTrue(root.texts().contains("1 / 1페이지 · 2개"))
        (root.first(EditText::class.java) as EditText).setText("")
        (root.first(Spinner::class.java) as Spinner).setSelection(1)
        idle()
        assertTrue(root.texts().contains("조건에 맞는 영상이 없습니다.\n검색어나 필터를 바꿔 주세요."))
        (root.first(Spinner::class.java) as Spinner).setSelection(0)
        idle()

        // The first play button belongs to the newest clip; the started chooser wraps a view
        // intent for that clip through the app's FileProvider.
        assertTrue(root.click("▶ 재생"))
        val play = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("com.obneren.aismall.fileprovider", play.data!!.authority)
        assertEquals("/movies/주행기록/${newest.name}", play.data!!.path)
        // Share sends the same content URI as the play intent, in EXTRA_STREAM.
        assertTrue(root.click("공유"))
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(play.data, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Delete asks for confirmation first; confirming removes both the clip and its .json
        // sidecar.
        assertTrue(root.click("삭제"))
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("휴대폰 영상 삭제", shadowOf(confirm).title)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(newest.exists() || File(newest.parentFile, "${newest.nameWithoutExtension}.json").exists())

        // After the delete, the list reloads to 21 clips. The first protect button then belongs to
        // the latest clip of the 10th, clips.last(), which must appear in the incident folder
        // while the existing incident clip stays.
        eventually { root.texts().any { it.startsWith("21개") } }
        assertTrue(root.click("사고영상으로 보호"))
        assertTrue(File(PlaiDriveFiles.incidentDirectory(app), clips.last().name).exists())
        assertTrue(incident.exists())
    }

    @Test
    fun leftoverPartsAreRecoveredAtTheAppsStart() {
        // A part a minute old, 4,096 bytes, with a reported 5,000 ms duration, is readable; the
        // 100-byte part has no duration metadata.
        val readable = clip(System.currentTimeMillis() - 60_000, extension = "part", bytes = 4_096)
        ShadowMediaMetadataRetriever.addMetadata(readable.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        val scrap = clip(System.currentTimeMillis() - 30_000, extension = "part", bytes = 100)
        // Starting MainActivity triggers recovery: the readable part should become a .mp4 with the
        // same base name, and the scrap should be deleted.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        eventually { File(readable.parentFile, "${readable.nameWithoutExtension}.mp4").exists() && !scrap.exists() }
    }

    @Test
    fun libraryIndexFiltersAndPaging() {
        // Builds 41 clips a minute apart going back from noon on the 16th, with the even-numbered
        // ones uploaded. It adds an incident clip on the 10th and a clip at 23:59 on the 9th, for
        // 43 items.
        val now = at(16, 12, 0)
        val items = (0 until 41).map { PlaiDriveLibraryIndex.Item("clip-$it", now - it * 60_000L, 1, uploaded = it % 2 == 0) } +
            PlaiDriveLibraryIndex.Item("old", at(10, 0, 0), 1, uploaded = false, incident = true) +
            PlaiDriveLibraryIndex.Item("week", at(9, 23, 59), 1, uploaded = false)
        // Page index 9 is past the end and lands on the last page, index 2 of 3, holding 3 items;
        // pages hold 20, since 20 + 20 + 3 = 43. Index -1 lands on page 0, whose first item is the
        // newest, clip-0.
        val all = PlaiDriveLibraryIndex.page(items, "", 0, 0, 9, now)
        assertEquals(listOf(3, 2, 43, 3), listOf(all.pages, all.index, all.total, all.items.size))
        assertEquals("clip-0", PlaiDriveLibraryIndex.page(items, "", 0, 0, -1, now).items.first().id)
        // The slash-separated date matches only the item dated the 10th.
        assertEquals(listOf("old"), PlaiDriveLibraryIndex.page(items, "2026/09/10", 0, 0, 0, now).items.map { it.id })
        // With the third argument set to 2, the total drops by one, from 43 to 42.
        assertEquals(42, PlaiDriveLibraryIndex.page(items, "", 2, 0, 0, now).total)
        // The fourth argument filters by kind: 1 gives the 21 uploaded even clips, 2 gives the 22
        // not uploaded (20 odd clips plus old and week), and 3 gives the single incident item.
        assertEquals(listOf(21, 22, 1), (1..3).map { PlaiDriveLibraryIndex.page(items, "", 0, it, 0, now).total })
        // A query that matches nothing still reports one page, with no items.
        val none = PlaiDriveLibraryIndex.page(items, "nothing", 0, 0, 0, now)
        assertEquals(listOf(1, 0), listOf(none.pages, none.items.size))
    }

    @Test
    fun removeAndProtectRefusals() {
        // A clip-named file outside the drive folder can be neither removed nor protected.
        val outside = File(app.filesDir, "lumi-1700000000000-${UUID.randomUUID()}.mp4").apply { writeBytes(ByteArray(600)) }
        assertFalse(PlaiDriveFiles.remove(app, outside))
        assertFalse(PlaiDriveFiles.protect(app, outside))
        // Inside the folder, a name that does not follow the lumi pattern is refused too, and
        // protect refuses a clip path that does not exist.
        val foreign = File(PlaiDriveFiles.directory(app), "notes.mp4").apply { writeBytes(ByteArray(600)) }
        assertFalse(PlaiDriveFiles.remove(app, foreign))
        assertFalse(PlaiDriveFiles.protect(app, File(PlaiDriveFiles.directory(app), "lumi-1700000000000-${UUID.randomUUID()}.mp4")))

        // A pinned clip cannot be removed until it is unpinned; an incident clip is removed only
        // with allowIncident = true.
        val pinned = clip(at(1, 1, 1))
        assertTrue(PlaiDriveFiles.pin(pinned))
        assertFalse(PlaiDriveFiles.remove(app, pinned))
        PlaiDriveFiles.unpin(pinned)
        val kept = clip(at(1, 2, 2), PlaiDriveFiles.incidentDirectory(app))
        assertFalse(PlaiDriveFiles.remove(app, kept))
        assertTrue(PlaiDriveFiles.remove(app, kept, allowIncident = true))
        assertTrue(PlaiDriveFiles.remove(app, pinned))
    }
}
