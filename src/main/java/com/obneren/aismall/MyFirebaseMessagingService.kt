/*
 * Receives Firebase Cloud Messaging tokens and pushes. It registers the device token with the app
 * server and turns each push into a chat notification, an incoming-call overlay or a call
 * dismissal. Token upload needs a session cookie and a current user id already stored in the
 * aismall_push preferences; without them it logs and returns. onMessageReceived reads the same
 * preferences (active room, chat foreground, call active) to decide whether to notify, and it
 * stores the unread count there alongside the badge updates made through NotificationHelper.
 * Incoming calls go to IncomingCallOverlayService, and IncomingCallActivity is launched only when
 * starting that service throws.
 */
package com.obneren.aismall

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * One OkHttp client shared by every upload, so its connection pool and threads are reused
         * across calls.
         */
        private val client = OkHttpClient()
        private val jsonType = "application/json; charset=utf-8".toMediaType()

        /**
         * Fetches the current token asynchronously and hands it to sendTokenToServer; a failed
         * fetch or a null result ends without any upload.
         */
        fun ensureTokenUpload(context: Context) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("AISMALL_FCM", "token fetch failed", task.exception)
                    return@addOnCompleteListener
                }
                val token = task.result ?: return@addOnCompleteListener
                Log.d("AISMALL_FCM", "ensureTokenUpload token fetched")
                sendTokenToServer(context, token)
            }
        }

        /**
         * Posts the token and the stored user id, with the stored cookie, on a new background
         * thread, so it can be called from main-thread listeners without blocking them.
         */
        fun sendTokenToServer(context: Context, token: String) {
            val prefs = context.getSharedPreferences("aismall_push", Context.MODE_PRIVATE)
            val sessionCookie = prefs.getString("session_cookie", "").orEmpty()
            val currentUserId = prefs.getString("current_user_id", "").orEmpty()
            // A missing preference reads back as the empty default, so without a saved session and
            // user id no request is ever built.
            if (sessionCookie.isBlank() || currentUserId.isBlank()) {
                Log.d("AISMALL_FCM", "skip token upload: missing session cookie or current user id")
                return
            }

            Thread {
                try {
                    val json = JSONObject()
                        .put("token", token)
                        .put("userId", currentUserId)

                    val request = Request.Builder()
                        .url("https://app.example/app/push/register")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Cookie", sessionCookie)
                        .addHeader("User-Agent", "AISMALL-AndroidApp/1.0")
                        .post(json.toString().toRequestBody(jsonType))
                        .build()

                    // use closes the response once its status code has been logged; only
                    // IOException is caught around the call.
                    client.newCall(request).execute().use { response ->
                        Log.d("AISMALL_FCM", "upload token response=${response.code}")
                    }
                } catch (e: IOException) {
                    Log.e("AISMALL_FCM", "token upload failed", e)
                }
            }.start()

            // Fetches the token again while the upload runs. If Firebase now reports a different
            // token, the whole method repeats with the newer one so the server ends up holding the
            // latest token, while an equal or null token ends the chain.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("AISMALL_FCM", "token fetch failed", task.exception)
                    return@addOnCompleteListener
                }

                val latestToken = task.result
                if (latestToken != null && latestToken != token) {
                    Log.d("AISMALL_FCM", "token changed during upload, retry latest token")
                    sendTokenToServer(context, latestToken)
                }
            }
        }

    }

    /**
     * Stores the new token locally first, then tries to register it; the upload is skipped if no
     * session has been saved yet.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        saveToken(token)
        uploadTokenIfPossible(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Values in the data payload win over the notification block, which in turn wins over the
        // fixed fallback text.
        val title =
            message.data["title"]
                ?: message.notification?.title
                ?: "AISMALL"

        val body =
            message.data["body"]
                ?: message.notification?.body
                ?: "??\uf9ce\ubdbf\ub586\uf9de\u0080"

        val url =
            message.data["url"]
                ?: "https://app.example"
        val roomId = message.data["roomId"] ?: ""
        val type = message.data["type"] ?: "message"
        val callMode = message.data["callMode"] ?: ""
        // With no callerName field, the resolved title is used as the caller's name.
        val callerName = message.data["callerName"] ?: title
        val callerId = message.data["callerId"] ?: ""
        val callerProfileImage = message.data["callerProfileImage"] ?: ""
        val callId = message.data["callId"] ?: ""
        // A missing or non-numeric count becomes 1, e.g. "abc" gives 1 while "5" gives 5.
        val unreadCount = message.data["unreadCount"]?.toIntOrNull() ?: 1
        val prefs = getSharedPreferences("aismall_push", Context.MODE_PRIVATE)
        val activeRoomId = prefs.getString("active_room_id", "").orEmpty()
        val chatForeground = prefs.getBoolean("chat_foreground", false)
        val callActive = prefs.getBoolean("call_active", false)
        // The same room already open in the foreground shows the message itself, so the count and
        // badge are reset to 0 instead of notifying. Call pushes are excluded so they still ring
        // or dismiss.
        if (chatForeground && roomId.isNotBlank() && activeRoomId.isNotBlank() && activeRoomId == roomId && type != "call" && type != "call_end") {
            saveUnreadCount(0)
            NotificationHelper.updateUnreadBadge(this, 0)
            Log.d("AISMALL_FCM", "skip notification: same room is in foreground")
            return
        }
        // During an active call, non-call pushes only update the stored count and the badge, and
        // no notification is shown.
        if (callActive && type != "call" && type != "call_end") {
            saveUnreadCount(unreadCount)
            NotificationHelper.updateUnreadBadge(this, unreadCount)
            Log.d("AISMALL_FCM", "skip notification sound: call is active")
            return
        }

        if (type == "call") {
            openIncomingCallOverlay(url, roomId, callMode, callerName, callerId, callerProfileImage, callId)
            return
        }

        // Removes the call notification for the room and asks the overlay service to dismiss the
        // matching call by room and call id; a failure to start the service is only logged.
        if (type == "call_end") {
            NotificationHelper.cancelCall(this, roomId)
            try {
                startService(
                    Intent(this, IncomingCallOverlayService::class.java).apply {
                        action = "com.obneren.aismall.action.DISMISS_INCOMING_CALL"
                        putExtra("extra_room_id", roomId)
                        putExtra("extra_call_id", callId)
                    }
                )
            } catch (e: Exception) {
                Log.e("AISMALL_FCM", "incoming call overlay dismiss failed", e)
            }
            return
        }

        // The count is saved before the notification and badge are updated, so the stored value
        // matches what is displayed.
        saveUnreadCount(unreadCount)
        NotificationHelper.showChatNotification(
            context = this,
            title = title,
            body = body,
            url = url,
            roomId = roomId,
            unreadCount = unreadCount
        )
        NotificationHelper.updateUnreadBadge(this, unreadCount)
    }

    /**
     * Fallback used when the overlay service cannot be started. NEW_TASK is required to start an
     * activity from a service, and CLEAR_TOP clears any activities above an existing
     * IncomingCallActivity.
     */
    private fun openIncomingCallPopup(url: String, roomId: String, callMode: String, callerName: String, callerId: String, callerProfileImage: String, callId: String) {
        try {
            startActivity(
                Intent(this, IncomingCallActivity::class.java).apply {
                    putExtra("extra_url", MainActivity.normalizeAppUrl(url))
                    putExtra("extra_room_id", roomId)
                    putExtra("extra_call_id", callId)
                    putExtra("extra_call_mode", callMode)
                    putExtra("extra_caller_name", callerName)
                    putExtra("extra_caller_id", callerId)
                    putExtra("extra_caller_profile_image", callerProfileImage)
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            )
        } catch (e: Exception) {
            Log.e("AISMALL_FCM", "incoming call popup launch failed", e)
        }
    }

    /**
     * Carries the same extras as the popup path, with the URL passed through
     * MainActivity.normalizeAppUrl.
     */
    private fun openIncomingCallOverlay(url: String, roomId: String, callMode: String, callerName: String, callerId: String, callerProfileImage: String, callId: String) {
        val intent =
            Intent(this, IncomingCallOverlayService::class.java).apply {
                putExtra("extra_url", MainActivity.normalizeAppUrl(url))
                putExtra("extra_room_id", roomId)
                putExtra("extra_call_id", callId)
                putExtra("extra_call_mode", callMode)
                putExtra("extra_caller_name", callerName)
                putExtra("extra_caller_id", callerId)
                putExtra("extra_caller_profile_image", callerProfileImage)
            }

        try {
            startService(intent)
        } catch (e: Exception) {
            Log.e("AISMALL_FCM", "incoming call overlay launch failed", e)
            openIncomingCallPopup(url, roomId, callMode, callerName, callerId, callerProfileImage, callId)
        }
    }

    private fun saveToken(token: String) {
        getSharedPreferences("aismall_push", Context.MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()
    }

    /**
     * apply writes asynchronously, so message handling is not blocked on disk.
     */
    private fun saveUnreadCount(count: Int) {
        getSharedPreferences("aismall_push", Context.MODE_PRIVATE)
            .edit()
            .putInt("unread_count", count)
            .apply()
    }

    /**
     * Passes applicationContext rather than the service itself to the shared upload path.
     */
    private fun uploadTokenIfPossible(token: String) {
        sendTokenToServer(applicationContext, token)
    }
}
