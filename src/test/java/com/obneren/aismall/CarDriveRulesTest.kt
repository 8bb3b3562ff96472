/*
 * Robolectric tests of the car Bluetooth flow and the drive recorder helpers. Bluetooth broadcasts
 * go to the app's own receivers with the main looper drained, and then the test reads the
 * connected flag and the car notice. Clip files are built with a chosen size, modification time
 * and owner metadata to exercise eviction, protection and finishing in PlaiDriveFiles. Smaller
 * checks cover retention, the impact detector, NV21 conversion and the recording service.
 */
package com.obneren.aismall

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CarDriveRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val car = "00:11:22:33:44:55"

    @Before
    fun grant() {
        // Granted up front so that permission returns true and the POST_NOTIFICATIONS check in
        // connected does not skip the notice.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Delivered as the system does, to the receiver the manifest declares. */
    private fun broadcast(action: String, address: String = car, state: Int? = null) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        // setPackage limits delivery to this app, and EXTRA_STATE is added only when a state is
        // given, as for profile state changes.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .apply { state?.let { putExtra(BluetoothProfile.EXTRA_STATE, it) } })
        // Idling the main looper runs the receiver before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connected() = PlaiCarBluetooth.prefs(app).getBoolean("connected", false)

    /**
     * 6600 is NOTICE_ID in PlaiCarBluetooth.
     */
    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(6600)

    private fun clip(folder: File, time: Long, bytes: Long, owner: String = ""): File =
        File(folder, "lumi-$time-${UUID.randomUUID()}.mp4").apply {
            // setLength sets the size without writing any bytes, so multi-gigabyte clips cost
            // nothing to create.
            RandomAccessFile(this, "rw").use { it.setLength(bytes) }
            setLastModified(time)
            PlaiDriveFiles.saveMetadata(this, JSONObject().put("owner", owner).put("uploaded", false))
        }

    @Test
    fun savedCarConnectionOpensTheAppOrPostsTheNotice() {
        PlaiCarBluetooth.prefs(app).edit().putBoolean("enabled", true).putString("device", car).commit()
        // Neither an ACL connection from another address nor an A2DP state of CONNECTING may mark
        // the car as connected.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, address = "66:77:88:99:AA:BB")
        assertFalse(connected())
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, state = BluetoothProfile.STATE_CONNECTING)
        assertFalse(connected())

        // A2DP CONNECTED sets connected, and with overlays not allowed the notice is expected
        // instead of an activity start.
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, state = BluetoothProfile.STATE_CONNECTED)
        assertTrue(connected())
        assertNotNull(notice())
        // An ACL disconnect clears both the flag and the notice.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        assertFalse(connected())
        assertNull(notice())

        // With overlays allowed, the headset connection is expected to start MainActivity instead
        // of posting the notice.
        ShadowSettings.setCanDrawOverlays(true)
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, state = BluetoothProfile.STATE_CONNECTED)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        PlaiCarBluetooth.disconnect(app)
        // With the feature disabled, a connection leaves connected false.
        PlaiCarBluetooth.prefs(app).edit().putBoolean("enabled", false).commit()
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        assertFalse(connected())
    }

    @Test
    fun appStartRetiresTheCarFeature() {
        PlaiCarBluetooth.prefs(app).edit().putBoolean("enabled", true).putBoolean("connected", true).commit()
        // Starting MainActivity is expected to clear both enabled and connected.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(PlaiCarBluetooth.enabled(app) || connected())
    }

    @Test
    fun allocateEvictsOldestNormalClipsAndProtectsInsideTheIncidentWindow() {
        val folder = PlaiDriveFiles.directory(app)
        val incident = clip(PlaiDriveFiles.incidentDirectory(app), 1_600_000_000_000, 1_000)
        // The two normal clips total 9.98 GB; allocate is expected to delete only the older one,
        // keep the newer clip and the incident clip, and return a .part file.
        val oldest = clip(folder, 1_700_000_000_000, 5_000_000_000, owner = "u1")
        val newer = clip(folder, 1_700_000_100_000, 4_980_000_000)
        val part = PlaiDriveFiles.allocate(app, "u1")
        assertFalse(oldest.exists())
        assertTrue(newer.exists() && incident.exists() && part.name.endsWith(".part"))
        // Counts the evicted clip, which was marked not uploaded.
        assertEquals(1, PlaiDriveFiles.prefs(app).getInt("unuploadedReplaced", 0))
        assertEquals("u1", PlaiDriveFiles.metadata(part).getString("owner"))
        assertFalse(PlaiDriveFiles.isIncident(part))

        // protectRecent is expected to mark one file, the open part, as incident, and the next
        // allocation is incident too.
        assertEquals(1, PlaiDriveFiles.protectRecent(app, "impact"))
        assertTrue(PlaiDriveFiles.isIncident(part))
        assertTrue(PlaiDriveFiles.isIncident(PlaiDriveFiles.allocate(app, "u1")))
    }

    private fun recording(bytes: Int) = PlaiDriveFiles.allocate(app, "u").apply { writeBytes(ByteArray(bytes)) }

    @Test
    fun finishKeepsOnlyValidOrProtectedRecordings() {
        // A 100-byte recording is deleted by finish even though it is protected and reported
        // valid.
        val short = recording(100)
        PlaiDriveFiles.protect(app, short)
        PlaiDriveFiles.finish(app, short, true)
        assertFalse(short.exists())

        // At 600 bytes, an invalid finish deletes an unprotected file but keeps a protected one.
        val invalid = recording(600)
        PlaiDriveFiles.finish(app, invalid, false)
        assertFalse(invalid.exists())
        val kept = recording(600)
        PlaiDriveFiles.protect(app, kept)
        PlaiDriveFiles.finish(app, kept, false)
        assertTrue(kept.exists())

        val valid = recording(600)
        PlaiDriveFiles.finish(app, valid, true)
        // A valid finish swaps the .part extension for .mp4 and adds endedAt to the metadata.
        val video = File(valid.parentFile, valid.nameWithoutExtension + ".mp4")
        assertTrue(video.exists() && PlaiDriveFiles.metadata(video).has("endedAt"))
        // Protecting a finished clip moves it into the incident folder.
        assertTrue(PlaiDriveFiles.protect(app, video))
        assertTrue(File(PlaiDriveFiles.incidentDirectory(app), video.name).exists())
        assertFalse(video.exists())
    }

    @Test
    fun retentionRefusesWhenOnlyProtectedClipsRemain() {
        val full = listOf(PlaiDriveRetention.Entry("a", 9_999_000_000, open = false, pinned = false, incident = true))
        // With only an incident entry left, evictions is expected to fail rather than return a
        // list.
        assertTrue(runCatching { PlaiDriveRetention.evictions(full, 1L shl 40) }.isFailure)
        val lowDisk = listOf(PlaiDriveRetention.Entry("b", 1_000, false, false), PlaiDriveRetention.Entry("c", 400_000_000, false, false))
        // Both unprotected entries are expected back, b before c, when the second argument is 0.
        assertEquals(listOf("b", "c"), PlaiDriveRetention.evictions(lowDisk, 0))
    }

    @Test
    fun impactDetectorRules() {
        // Standard gravity in m/s², so samples are written as multiples of g.
        val g = 9.80665f
        val one = PlaiDriveImpactDetector()
        // A 5.1 g hit at 1_000_000_000 counts, a 6 g hit at 20_000_000_000 does not, and one just
        // past 31_000_000_000 counts again.
        assertTrue(one.sample(5.1f * g, 0f, 0f, 1_000_000_000))
        assertFalse(one.sample(6 * g, 0f, 0f, 20_000_000_000))
        assertTrue(one.sample(6 * g, 0f, 0f, 31_000_000_001))

        val two = PlaiDriveImpactDetector()
        // Two 3.2 g peaks on different axes, 50_000_000 apart with a 1 g sample between, count
        // together, while three 3.2 g samples on one axis, the last with an earlier time, are all
        // refused.
        assertFalse(two.sample(3.2f * g, 0f, 0f, 1_000_000_000))
        assertFalse(two.sample(0f, 0f, g, 1_025_000_000))
        assertTrue(two.sample(0f, 3.2f * g, 0f, 1_050_000_000))
        val close = PlaiDriveImpactDetector()
        assertFalse(close.sample(3.2f * g, 0f, 0f, 1_000_000_000))
        assertFalse(close.sample(3.2f * g, 0f, 0f, 1_005_000_000))
        assertFalse(close.sample(3.2f * g, 0f, 0f, 1_000_000_000))
    }

    @Test
    fun nv21ReadsPaddedRows() {
        // The test expects the two zero padding bytes after each four-byte Y row to be dropped,
        // and chroma to follow V first, then U, in turns, as NV21 orders it.
        val y = ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0))
        val u = ByteBuffer.wrap(byteArrayOf(20, 0, 21, 0))
        val v = ByteBuffer.wrap(byteArrayOf(30, 0, 31, 0))
        val planes = listOf(PlaiDriveYuv.Plane(y, 6, 1), PlaiDriveYuv.Plane(u, 4, 2), PlaiDriveYuv.Plane(v, 4, 2))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21), PlaiDriveYuv.nv21(4, 2, planes))
    }

    @Test
    fun driveRecordingServiceStopsItself() {
        // startCommand(0, 1) delivers one start with flags 0 and start id 1, after which the
        // service is expected to have stopped itself.
        val service = Robolectric.buildService(PlaiDriveRecordingService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
