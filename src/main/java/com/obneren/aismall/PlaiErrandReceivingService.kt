/*
 * Runs a foreground location service that, for up to four hours, polls an errand API every 15
 * seconds, posts a high-priority notification for each new incoming request and acknowledges it
 * back to the server. onStartCommand checks the cookie and user id extras, shows the status
 * notification, registers location listeners, takes a timed wake lock and schedules poll on a
 * single-thread executor. Each poll checks notification settings, confirms the account context,
 * attaches a fresh location fix, cancels alerts for requests no longer listed and notifies new
 * ones. finish marks the session ended and posts stopSelf, so onDestroy tears down the executor,
 * pending calls, listeners, wake lock and alerts.
 */
package com.obneren.aismall

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Receives errand requests as notifications for at most four hours. */
class PlaiErrandReceivingService : Service(), LocationListener {
    /**
     * A single thread means poll runs never overlap, and onDestroy stops it with shutdownNow.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * callTimeout caps each request at 15 s. Redirects are not followed, so a 3xx response is not
     * successful and api throws NETWORK.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by finish or onDestroy and read from the executor thread, so a poll already in progress
     * stops posting notifications after shutdown.
     */
    @Volatile private var ended = false
    @Volatile private var cookie = ""
    @Volatile private var expectedUser = ""
    private var csrf = ""
    private var wake: PowerManager.WakeLock? = null
    private var manager: LocationManager? = null
    @Volatile private var latest: Location? = null
    /**
     * Touched only by poll on the executor thread. Ids stay for the whole session, so a request
     * that arrives again as incoming is acknowledged without a second alert.
     */
    private val notified = mutableSetOf<String>()
    /**
     * A concurrent set because poll changes it on the executor while onDestroy iterates it on the
     * main thread.
     */
    private val visible = ConcurrentHashMap.newKeySet<String>()
    private val deadline = Runnable {
        finish("요청 받기 4시간이 끝났습니다. 앱에서 다시 켜 주세요.")
    }

    override fun onCreate() {
        super.onCreate()
        // Channels exist only from API 26. The status channel is low importance; the alert channel
        // is high, vibrates and stays private on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "심부름 요청 받기 상태", NotificationManager.IMPORTANCE_LOW)
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(ALERTS, "새 심부름 요청", NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
            )
        }
    }

    /**
     * The request code is STATUS for the status entry and the id's hash for each request, so
     * FLAG_UPDATE_CURRENT does not overwrite one request's URL with another's. Example: id "abc"
     * opens "/errands/participate?request=abc#runner"; no id opens "/errands/participate#runner".
     */
    private fun open(id: String = "") = PendingIntent.getActivity(
        this,
        if (id.isEmpty()) STATUS else id.hashCode(),
        Intent(this, MainActivity::class.java)
            .putExtra("extra_url", BASE_URL.trimEnd('/') + "/errands/participate" + if (id.isEmpty()) "#runner" else "?request=$id#runner")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun statusNotification(text: String): Notification {
        // Request code STATUS + 1 keeps this PendingIntent apart from the content intent. It
        // delivers STOP back to onStartCommand.
        val stopIntent = PendingIntent.getService(
            this,
            STATUS + 1,
            Intent(this, PlaiErrandReceivingService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Ongoing and alert-once, so repeated status updates only refresh the text.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("")
            .setContentText(text)
            .setContentIntent(open())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "요청 받기 끄기", stopIntent)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP is checked before running, so it works during an active session.
        if (intent?.action == STOP) {
            finish("요청 받기를 종료했습니다.")
            return START_NOT_STICKY
        }
        // A second start while running keeps the first session's credentials and timers.
        if (running) return START_NOT_STICKY
        cookie = intent?.getStringExtra("cookie") ?: ""
        expectedUser = intent?.getStringExtra("userId") ?: ""
        if (cookie.isBlank() || expectedUser.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Promotion to foreground happens before the permission and provider checks, so even an
        // early finish runs as a foreground service. Any exception here ends the session.
        try {
            ServiceCompat.startForeground(
                this,
                STATUS,
                statusNotification("현재 위치 확인 중 · 최대 4시간 · 언제든 종료 가능"),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            )
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                finish("정확한 위치 권한을 허용해 주세요.")
                return START_NOT_STICKY
            }
            manager = getSystemService(LocationManager::class.java)
            var updates = 0
            // Both providers are tried with a 15 s minimum interval. Example: GPS off and network
            // on gives updates = 1, and the service continues.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                if (manager?.isProviderEnabled(provider) == true) {
                    val registered = runCatching { manager?.requestLocationUpdates(provider, 15_000L, 0f, this, Looper.getMainLooper()) }.isSuccess
                    if (registered) updates += 1
                }
            }
            if (updates == 0) {
                finish("휴대폰 위치 기능을 켜 주세요.")
                return START_NOT_STICKY
            }
            // running turns true only after at least one listener is registered.
            running = true
            message = "현재 위치 확인 중 · 요청 받기 최대 4시간"
            // The wake lock times out after four hours, matching the deadline runnable, even if
            // onDestroy never releases it.
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "plaimall:errand-receiving")
                .apply { acquire(4 * 60 * 60 * 1000L) }
            handler.postDelayed(deadline, 4 * 60 * 60 * 1000L)
            // Zero initial delay polls at once; the next run starts 15 s after the previous one
            // ends.
            executor.scheduleWithFixedDelay({ poll() }, 0L, 15L, TimeUnit.SECONDS)
        } catch (_: Exception) {
            finish("요청 받기 서비스를 시작하지 못했습니다.")
        }
        return START_NOT_STICKY
    }

    /**
     * Sends GET unless data is given, then POST with JSON. 401 or 403 calls finish before
     * throwing, so the caller's catch sees ended and shows no retry text. A missing data field
     * throws JSONException.
     */
    private fun api(path: String, data: JSONObject? = null): JSONObject {
        val request = Request.Builder()
            .url(BASE_URL.trimEnd('/') + "/errands/api" + path)
            .header("Cookie", cookie)
            .header("", csrf)
        if (data != null) request.post(data.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        client.newCall(request.build()).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                finish("로그인·참여 승인·활동 상태를 확인해 주세요.")
                throw IllegalStateException("AUTH")
            }
            if (!response.isSuccessful) throw IllegalStateException("NETWORK")
            return JSONObject(response.body?.string().orEmpty()).getJSONObject("data")
        }
    }

    private fun poll() {
        if (ended) return
        try {
            val notifications = getSystemService(NotificationManager::class.java)
            // Notifications disabled for the app, or the alert channel set to none, ends the
            // session instead of polling with no visible alerts.
            if (!notifications.areNotificationsEnabled() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    notifications.getNotificationChannel(ALERTS)?.importance == NotificationManager.IMPORTANCE_NONE)) {
                finish("휴대폰 설정에서 새 심부름 알림을 허용해 주세요.")
                return
            }
            val context = api("/receiving/context")
            val performer = context.optJSONObject("performer")
            // The user must match the one the service started with. If performer is null, its
            // state is not APPROVED and the session ends, so performer is non-null below. A
            // missing participationStatus counts as ACTIVE.
            if (context.optString("userId") != expectedUser ||
                performer?.optString("state") != "APPROVED" ||
                performer.optString("participationStatus", "ACTIVE") != "ACTIVE") {
                finish("참여 승인을 받고 활동 중일 때 요청을 받을 수 있습니다.")
                return
            }
            csrf = context.getString("")
            val body = JSONObject()
            // The STORE role polls without a location; every other role needs a fresh fix first.
            if (performer.optString("role") != "STORE") {
                val fix = latest
                // Age is in milliseconds on the monotonic elapsed clock. Example: a fix 20 s old
                // gives 20,000 and is accepted; 61 s, a negative age or accuracy above 100 m makes
                // poll wait.
                val age = if (fix == null) Long.MAX_VALUE else (SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos) / 1_000_000
                if (fix == null || age !in 0..60_000 || !fix.hasAccuracy() || fix.accuracy > 100f) {
                    status("새 위치를 기다리고 있습니다. 오래된 위치로 알리지 않습니다.")
                    return
                }
                // The timestamp converts the fix's age back to wall-clock time: now minus age.
                body.put("location", JSONObject()
                    .put("latitude", fix.latitude)
                    .put("longitude", fix.longitude)
                    .put("accuracy", fix.accuracy)
                    .put("timestamp", System.currentTimeMillis() - age))
            }
            val polled = api("/receiving/poll", body)
            // finish may have run on another thread during the network call.
            if (ended) return
            val requests = polled.getJSONArray("requests")
            // Any visible alert whose id is no longer among the open requests is cancelled and
            // forgotten.
            val currentIds = buildSet { for (index in 0 until requests.length()) add(requests.getJSONObject(index).getString("")) }
            visible.toList().forEach { old ->
                if (old !in currentIds) {
                    getSystemService(NotificationManager::class.java).cancel("errand-$old", ALERT_ID)
                    visible.remove(old)
                }
            }
            val incoming = polled.getJSONArray("incoming")
            val acknowledged = JSONArray()
            for (index in 0 until incoming.length()) {
                if (ended) return
                val request = incoming.getJSONObject(index)
                val id = request.getString("")
                // Ids that fail the pattern get neither an alert nor an acknowledgement.
                if (!Regex("").matches(id)) continue
                if (!notified.contains(id)) {
                    // From API 33 the runtime permission is rechecked before each new alert.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        finish("알림 권한이 꺼져 요청 받기를 중단했습니다.")
                        return
                    }
                    // Notify first and acknowledge only after the high-priority alert exists.
                    val alert = NotificationCompat.Builder(this, ALERTS)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("")
                        .setContentText("${request.getJSONObject("place").optString("name")} · 내용을 확인하고 수락해 주세요.")
                        .setContentIntent(open(id))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_SOUND)
                        .build()
                    // Each alert is tagged with its id under the shared ALERT_ID, so requests do
                    // not replace each other and can be cancelled one by one.
                    getSystemService(NotificationManager::class.java).notify("errand-$id", ALERT_ID, alert)
                    notified.add(id)
                    visible.add(id)
                }
                // Already-notified ids are acknowledged again too.
                acknowledged.put(id)
            }
            // If this call throws, the ids are already in notified, so the next poll acknowledges
            // them without alerting twice.
            if (acknowledged.length() > 0) api("/receiving/ack", JSONObject().put("ids", acknowledged))
            status("현재 위치 기준 ${requests.length()}개 요청 · 자동 알림 중")
        } catch (_: Exception) {
            // Catching here keeps the fixed-delay schedule alive, because an uncaught exception
            // would cancel later runs.
            if (!ended) status("연결 재시도 중 · 네트워크와 위치를 확인해 주세요.")
        }
    }

    /**
     * After ended, updates are skipped, so the final message from finish stays.
     */
    private fun status(text: String) {
        if (ended) return
        message = text
        runCatching { getSystemService(NotificationManager::class.java).notify(STATUS, statusNotification(text)) }
    }

    /**
     * Safe to call from the executor thread: stopSelf is posted to the main looper, and ended
     * stops further polling work right away.
     */
    private fun finish(text: String) {
        ended = true
        running = false
        message = text
        handler.post { stopSelf() }
    }

    override fun onLocationChanged(location: Location) {
        // Keeps only the newest fix by elapsed time, stored as a copy of the callback's Location.
        if (latest == null || location.elapsedRealtimeNanos > latest!!.elapsedRealtimeNanos) latest = Location(location)
    }

    @Deprecated("Legacy location callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    /**
     * Dropping the fix makes poll wait for a new location instead of sending one from a disabled
     * provider.
     */
    override fun onProviderDisabled(provider: String) { latest = null }
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        ended = true
        running = false
        executor.shutdownNow()
        // Aborts an in-flight api call so a blocked poll ends before the credentials below are
        // cleared.
        client.dispatcher.cancelAll()
        handler.removeCallbacks(deadline)
        runCatching { manager?.removeUpdates(this) }
        wake?.takeIf { it.isHeld }?.release()
        // Removes every alert still on screen when the session ends.
        visible.forEach { id -> getSystemService(NotificationManager::class.java).cancel("errand-$id", ALERT_ID) }
        latest = null
        cookie = ""
        csrf = ""
        expectedUser = ""
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val STOP = "com.obneren.aismall.errands.STOP"
        private const val BASE_URL = "https://mall.example"
        private const val CHANNEL = "plaimall_errand_receiving"
        private const val ALERTS = "plaimall_errand_requests"
        private const val STATUS = 6500
        private const val ALERT_ID = 6502
        /**
         * Writable only inside this class; other code can read the session state and last status
         * text.
         */
        @Volatile var running = false
            private set
        @Volatile var message = "요청 받기를 켜면 새 심부름을 자동으로 알려드려요."
            private set
    }
}
