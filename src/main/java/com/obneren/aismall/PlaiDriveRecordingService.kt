package com.obneren.aismall

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Stops itself as soon as it is started; it records nothing. */
class PlaiDriveRecordingService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf()
        // START_NOT_STICKY keeps the system from restarting the service after it stops.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val carOnly = false
        const val running = false
    }
}
