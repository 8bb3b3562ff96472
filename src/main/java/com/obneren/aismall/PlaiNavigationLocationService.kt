/*
 * Keeps a foreground location service running so that location fixes keep arriving while the map
 * screen is in the background. onStartCommand first posts an ongoing notification, then registers
 * listeners for the GPS and network providers once. Tapping the notification reopens MainActivity,
 * and its action sends ACTION_STOP back to this service. Each newer fix is copied into the
 * companion's lastLocation and announced by an ACTION_LOCATION broadcast, and readers pull it
 * through recentLocation. Start, stop and failure are reported by broadcasts limited to this
 * package, and onDestroy sends the final ACTION_STATE with failureReason.
 */
package com.obneren.aismall

import android.Manifest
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
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class PlaiNavigationLocationService : Service(), LocationListener {
    /**
     * Non-null means the providers were already registered, so a repeated start command skips
     * registration, and onDestroy uses it to remove the updates.
     */
    private var manager: LocationManager? = null
    /**
     * Set just before a failing stopSelf and sent by onDestroy as the "error" extra, so it stays
     * empty on a normal stop.
     */
    private var failureReason: String = ""

    override fun onCreate() {
        super.onCreate()
        // Channels exist only from API 26, and CHANNEL must exist before startForeground posts the
        // notification on it; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        "플레이스 루미 길안내",
                        NotificationManager.IMPORTANCE_LOW,
                    )
                )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop action lands here: the flag in PREFS records that the user ended
        // guidance, ACTION_ENDED informs in-app receivers, and the service stops without posting
        // the notification.
        if (intent?.action == ACTION_STOP) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean("stopRequested", true)
                .apply()
            sendBroadcast(Intent(ACTION_ENDED).setPackage(packageName))
            stopSelf()
            return START_NOT_STICKY
        }
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward with ACTION_RESUME
        // instead of stacking a new copy.
        val openIntent = Intent(this, MainActivity::class.java)
            .setAction(ACTION_RESUME)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The two PendingIntents use different request codes, so they stay distinct even though
        // they share these flags.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openPendingIntent = PendingIntent.getActivity(
            this,
            6401,
            openIntent,
            pendingFlags,
        )
        val stopIntent = Intent(this, PlaiNavigationLocationService::class.java)
            .setAction(ACTION_STOP)
        val stopPendingIntent = PendingIntent.getService(
            this,
            6402,
            stopIntent,
            pendingFlags,
        )
        // Ongoing keeps the notification pinned, onlyAlertOnce stops repeat start commands from
        // alerting again, and private visibility hides its content on the lock screen.
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("플레이스 루미 길안내 중")
            .setContentText("지도를 다시 열거나 길안내를 종료할 수 있습니다.")
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "길안내 종료",
                stopPendingIntent,
            )
            .build()
        try {
            // The location service type exists only from API 29, so older versions pass 0.
            val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            }
            // The service is promoted before the permission and provider checks, so a start that
            // fails below still posts the notification first; stopSelf then runs onDestroy, which
            // removes it.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType)
            // Either a fine or a coarse location grant is enough.
            if (!hasLocationPermission()) {
                failureReason = "위치 권한이 해제되었습니다."
                stopSelf()
                return START_NOT_STICKY
            }
            if (manager == null) {
                val locationManager = getSystemService(LocationManager::class.java)
                manager = locationManager
                // Number of enabled providers that accepted the update request
                val registered = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .count { provider ->
                        runCatching { locationManager.isProviderEnabled(provider) }
                            .getOrDefault(false) &&
                            runCatching {
                                // Asks for an update every 1000 ms with no minimum distance,
                                // delivered on the main looper; an exception here counts as a
                                // provider that did not register.
                                locationManager.requestLocationUpdates(
                                    provider,
                                    1000L,
                                    0f,
                                    this,
                                    Looper.getMainLooper(),
                                )
                            }.isSuccess
                    }
                // With GPS off and network on, one provider registers and the service keeps
                // running; with both off the count is 0 and the service stops with a prompt to
                // turn location on.
                if (registered == 0) {
                    failureReason = "휴대폰 위치 기능을 켜 주세요."
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            // Set only after the registration succeeded or had already been done.
            running = true
            sendBroadcast(Intent(ACTION_STATE)
                .setPackage(packageName)
                .putExtra("running", true))
        } catch (_: Exception) {
            // Any exception during promotion or registration ends the service with a generic
            // reason instead of crashing.
            failureReason = "위치 유지 서비스를 시작하지 못했습니다."
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Receives fixes from both providers on the main looper.
     */
    override fun onLocationChanged(location: Location) {
        val current = lastLocation
        // Fixes from two providers can arrive out of order, so a fix whose elapsedRealtimeNanos is
        // not newer than the stored one is dropped; a network fix stamped 5.0 s after a GPS fix
        // stamped 5.2 s is ignored.
        if (current != null && location.elapsedRealtimeNanos <= current.elapsedRealtimeNanos) {
            return
        }
        // Stores a copy, so the stored fix does not depend on the object the framework passed in.
        lastLocation = Location(location)
        // The broadcast carries no data; receivers read the fix through recentLocation.
        sendBroadcast(Intent(ACTION_LOCATION).setPackage(packageName))
    }

    /**
     * Changes in provider state are ignored here.
     */
    @Deprecated("Legacy location callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    /**
     * Updates are removed first so no fix arrives during cleanup, and the state is cleared before
     * the final broadcast so receivers see running false and no location.
     */
    override fun onDestroy() {
        runCatching { manager?.removeUpdates(this) }
        manager = null
        lastLocation = null
        running = false
        sendBroadcast(Intent(ACTION_STATE)
            .setPackage(packageName)
            .putExtra("running", false)
            .putExtra("error", failureReason))
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_STOP = "com.obneren.aismall.navigation.STOP"
        const val ACTION_RESUME = "com.obneren.aismall.navigation.RESUME"
        const val ACTION_ENDED = "com.obneren.aismall.navigation.ENDED"
        const val ACTION_LOCATION = "com.obneren.aismall.navigation.LOCATION"
        const val ACTION_STATE = "com.obneren.aismall.navigation.STATE"
        const val PREFS = "garlarix_navigation"
        private const val CHANNEL = "garlarix_navigation_location"
        private const val NOTIFICATION_ID = 6400

        @Volatile
        var running: Boolean = false
            private set

        @Volatile
        private var lastLocation: Location? = null

        /**
         * Returns a copy only for a fix at most 10 000 ms old with a known accuracy of 100 m or
         * better. A fix 3 500 ms old with 20 m accuracy is returned, while one 12 s old, or with
         * 150 m or no accuracy, gives null. A negative age also fails the range.
         */
        fun recentLocation(): Location? {
            val current = lastLocation ?: return null
            // Both timestamps use the elapsed-realtime clock, and dividing by 1 000 000 turns
            // nanoseconds into milliseconds.
            val ageMs = (SystemClock.elapsedRealtimeNanos() - current.elapsedRealtimeNanos) / 1_000_000L
            return if (ageMs in 0..10_000 && current.hasAccuracy() && current.accuracy <= 100f) {
                Location(current)
            } else {
                null
            }
        }
    }
}
