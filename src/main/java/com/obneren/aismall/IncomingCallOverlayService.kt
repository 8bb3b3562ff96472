/*
 * Runs one full-screen incoming-call window driven by intents. A DISMISS action closes it. Any
 * other intent posts the call notification when overlay permission is missing, or else builds the
 * shared call view and adds it through WindowManager. overlay and roomId record the window on
 * screen and its room, so a later dismiss can tell whether it is meant for this call.
 */
package com.obneren.aismall

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.view.WindowManager

/**
 * Shows an incoming call over other apps where overlays are allowed, replacing an earlier one;
 * otherwise it posts the call notification and stops.
 */
class IncomingCallOverlayService : Service() {
    private var overlay: View? = null
    private var roomId = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no intent there is nothing to show or dismiss, so the service stops at once.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent.action == DISMISS) {
            // A dismiss for another room leaves the current call showing, while with no overlay
            // any dismiss stops the service. Example: while room r1 is showing, a dismiss for r2
            // is ignored and one for r1 closes it.
            if (overlay == null || intent.getStringExtra("extra_room_id").orEmpty() == roomId) {
                remove()
                stopSelf()
            }
            return START_NOT_STICKY
        }
        val room = intent.getStringExtra("extra_room_id").orEmpty()
        if (!Settings.canDrawOverlays(this)) {
            // Without overlay permission the call falls back to the notification, with title and
            // body passed empty and every absent extra passed as an empty string.
            NotificationHelper.showCallNotification(
                context = this,
                title = "",
                body = "",
                url = intent.getStringExtra("extra_url").orEmpty(),
                roomId = room,
                callMode = intent.getStringExtra("extra_call_mode").orEmpty(),
                callerName = intent.getStringExtra("extra_caller_name").orEmpty(),
                callerId = intent.getStringExtra("extra_caller_id").orEmpty(),
                callerProfileImage = intent.getStringExtra("extra_caller_profile_image").orEmpty(),
                callId = intent.getStringExtra("extra_call_id").orEmpty()
            )
            stopSelf()
            return START_NOT_STICKY
        }
        // Any earlier call's window is removed first, so a new call replaces it instead of
        // stacking on top.
        remove()
        val view = incomingCallView(this, intent) {
            remove()
            stopSelf()
        }
        // MATCH_PARENT both ways covers the screen, and SHOW_WHEN_LOCKED with TURN_SCREEN_ON let
        // the call appear over the lock screen and wake the display.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        )
        getSystemService(WindowManager::class.java).addView(view, params)
        overlay = view
        roomId = room
        return START_NOT_STICKY
    }

    private fun remove() {
        // Clearing overlay before detaching makes a second call return at once, as when done runs
        // and then onDestroy; runCatching drops errors for a window that is already gone.
        val view = overlay ?: return
        overlay = null
        runCatching { getSystemService(WindowManager::class.java).removeViewImmediate(view) }
    }

    override fun onDestroy() {
        remove()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val DISMISS = "com.obneren.aismall.action.DISMISS_INCOMING_CALL"
    }
}
