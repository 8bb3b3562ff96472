/*
 * Posts chat and incoming-call notifications and keeps a single unread-count notification in step
 * with them. A chat post goes through showChatNotification: it makes sure the chat channel exists,
 * builds a PendingIntent that opens MainActivity at the normalized URL, and posts under a
 * time-derived id. It then stores that id in shared preferences and refreshes the unread
 * notification. When the count reaches zero, updateUnreadBadge cancels every stored chat id. Call
 * notifications use their own channel and an id derived from the room, so cancelCall can find them
 * later. Every post goes through notifySafely.
 */
package com.obneren.aismall

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object NotificationHelper {
    /**
     * Once created on Android O and later, a channel's sound and importance cannot be changed, so
     * the channels are only built when their id is not yet registered.
     */
    const val CHANNEL_ID = "aismall_notifications_v1"
    private const val CHANNEL_NAME = "AISMALL 채팅 알림"
    private const val CALL_CHANNEL_ID = "aismall_live_consult_v1"
    private const val CALL_CHANNEL_NAME = "AISMALL 통화 알림"
    private const val SUMMARY_ID = 990000
    /**
     * This id is fixed, so each unread update replaces the previous unread notification instead of
     * adding another one.
     */
    private const val BADGE_ID = 990001
    private const val GROUP_KEY = "aismall_messages"
    private const val PREFS_NAME = "aismall_push"
    private const val CHAT_NOTIFICATION_IDS = "chat_notification_ids"
    /**
     * The pattern uses the standard format of a delay followed by alternating on and off times:
     * wait 0 ms, vibrate 550, pause 250, vibrate 550, pause 500, vibrate 550.
     */
    private val CALL_VIBRATION_PATTERN = longArrayOf(0L, 550L, 250L, 550L, 500L, 550L)

    /**
     * On Android 13 and later, a missing POST_NOTIFICATIONS grant skips the post silently, and a
     * SecurityException is swallowed, so callers carry on as if the post succeeded.
     */
    private fun notifySafely(context: Context, id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }

        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * This runs before every chat or unread post, and the early return keeps any changes the user
     * made to the existing channel.
     */
    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }

        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/${R.raw.chat_short}"
        )

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "AISMALL 메시지 알림"
            enableVibration(true)
            enableLights(true)
            setShowBadge(true)
            setSound(soundUri, audioAttributes)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }

        manager.createNotificationChannel(channel)
    }

    /**
     * This channel has no sound, so calls alert through the vibration pattern, plus the insistent
     * flag set in showCallNotification; badges are off for calls.
     */
    private fun createCallChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (manager.getNotificationChannel(CALL_CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CALL_CHANNEL_ID,
            CALL_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "AISMALL 음성/영상 통화 알림"
            enableVibration(true)
            vibrationPattern = CALL_VIBRATION_PATTERN
            enableLights(true)
            setShowBadge(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }

        manager.createNotificationChannel(channel)
    }

    /**
     * A null URL falls back to a fixed default page, and the empty room id gives every such post
     * the same PendingIntent request code.
     */
    fun show(context: Context, title: String, body: String, url: String?) {
        showChatNotification(
            context = context,
            title = title,
            body = body,
            url = url ?: "https://mall.example",
            roomId = "",
            unreadCount = 1
        )
    }

    fun showChatNotification(
        context: Context,
        title: String,
        body: String,
        url: String,
        roomId: String,
        unreadCount: Int
    ) {
        createChannel(context)

        val normalizedUrl = MainActivity.normalizeAppUrl(url)
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("extra_url", normalizedUrl)
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top, handing it
            // the new URL through onNewIntent instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // PendingIntents with the same request code and the same target are treated as one, and
        // FLAG_UPDATE_CURRENT overwrites their extras. All posts for one room therefore share a
        // PendingIntent that carries the latest URL. For example, roomId "a" hashes to 97, which
        // gives request code 1097.
        val requestCode = safeId(roomId) + 1000
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val safeTitle = title.ifBlank { "AISMALL" }
        val safeBody = body.ifBlank { "??\uf9ce\ubdbf\ub586\uf9de\u0080" }
        // A count of zero or less is passed on to updateUnreadBadge, which then cancels every
        // stored chat id, including the one just posted.
        val safeUnreadCount = unreadCount.coerceAtLeast(0)
        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/${R.raw.chat_short}"
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setGroup(GROUP_KEY)
            .setNumber(safeUnreadCount)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setOnlyAlertOnce(false)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 180, 90, 180))
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)

        // Taking the remainder by Int.MAX_VALUE keeps the id non-negative and within Int range.
        // Each post gets a new id, so chat notifications stack unless two land in the same
        // millisecond.
        val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        notifySafely(context, notificationId, builder.build())
        // The id is stored even when notifySafely skipped the post, so clearChatNotifications may
        // later cancel ids that were never shown.
        rememberChatNotificationId(context, notificationId)
        updateUnreadBadge(context, safeUnreadCount)
    }

    fun showCallNotification(
        context: Context,
        title: String,
        body: String,
        url: String,
        roomId: String,
        callMode: String,
        callerName: String,
        callerId: String,
        callerProfileImage: String = "",
        callId: String
    ) {
        createCallChannel(context)

        val normalizedUrl = MainActivity.normalizeAppUrl(url)
        val incomingIntent = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra("extra_url", normalizedUrl)
            putExtra("extra_room_id", roomId)
            putExtra("extra_call_id", callId)
            putExtra("extra_call_mode", callMode)
            putExtra("extra_caller_name", callerName)
            putExtra("extra_caller_id", callerId)
            putExtra("extra_caller_profile_image", callerProfileImage)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // This request code equals callNotificationId(roomId); the full-screen intent below uses a
        // different one, so the two PendingIntents for the same Intent stay separate.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            safeId("call-$roomId") + 2000,
            incomingIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            safeId("call-fullscreen-$roomId") + 2400,
            incomingIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // For example, callMode "video" with a blank title gives "AISMALL video call"; any other
        // mode is labelled voice.
        val safeTitle = title.ifBlank {
            val label = if (callMode == "video") "video" else "voice"
            "AISMALL $label call"
        }
        val safeBody = body.ifBlank {
            "${callerName.ifBlank { "AISMALL" }} is calling"
        }

        // Ongoing keeps the user from swiping the call away. The full-screen intent can launch
        // IncomingCallActivity directly, and the notification removes itself after 32,000 ms.
        val builder = NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
            .setContentIntent(contentPendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setOnlyAlertOnce(false)
            .setVibrate(CALL_VIBRATION_PATTERN)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setTimeoutAfter(32_000)

        val notification = builder.build()
        // FLAG_INSISTENT is not exposed by the builder, so it is set on the built notification; it
        // repeats the alert until the notification is cancelled or opened.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // The id depends only on the room, so a second call for the same room replaces the first
        // rather than adding another.
        notifySafely(context, callNotificationId(roomId), notification)
    }

    /**
     * A count of zero or less clears every stored chat notification together with the summary and
     * unread notifications. Any other count replaces the single notification at BADGE_ID.
     */
    fun updateUnreadBadge(context: Context, unreadCount: Int) {
        createChannel(context)

        val safeUnreadCount = unreadCount.coerceAtLeast(0)
        val manager = NotificationManagerCompat.from(context)

        if (safeUnreadCount <= 0) {
            clearChatNotifications(context)
            manager.cancel(SUMMARY_ID)
            manager.cancel(BADGE_ID)
            return
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("extra_url", "https://mall.example")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // This fixed request code keeps the unread notification's PendingIntent apart from the
        // per-room chat and call intents.
        val pendingIntent = PendingIntent.getActivity(
            context,
            999001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("AISMALL")
            .setContentText("읽지 않은 메시지 ${safeUnreadCount}개")
            .setStyle(NotificationCompat.BigTextStyle().bigText("읽지 않은 메시지 ${safeUnreadCount}개"))
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setNumber(safeUnreadCount)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setOnlyAlertOnce(true)
            .build()

        notifySafely(context, BADGE_ID, notification)
    }

    /**
     * This is the same value used as the call content PendingIntent's request code, so cancelCall
     * removes exactly the notification that showCallNotification posted for the room.
     */
    fun callNotificationId(roomId: String): Int {
        return safeId("call-$roomId") + 2000
    }

    fun cancelCall(context: Context, roomId: String) {
        try {
            NotificationManagerCompat.from(context).cancel(callNotificationId(roomId))
        } catch (_: Exception) {
        }
    }

    private fun rememberChatNotificationId(context: Context, notificationId: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set returned by SharedPreferences must not be modified, so it is copied into a new
        // mutable set before the id is added.
        val ids = prefs.getStringSet(CHAT_NOTIFICATION_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        ids.add(notificationId.toString())
        prefs.edit().putStringSet(CHAT_NOTIFICATION_IDS, ids).apply()
    }

    private fun clearChatNotifications(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ids = prefs.getStringSet(CHAT_NOTIFICATION_IDS, emptySet()) ?: emptySet()
        val manager = NotificationManagerCompat.from(context)

        // Stored entries that do not parse as integers are skipped, and a failure to cancel one id
        // does not stop the others.
        ids.forEach { idText ->
            val id = idText.toIntOrNull() ?: return@forEach
            try {
                manager.cancel(id)
            } catch (_: Exception) {
            }
        }

        // The stored ids are emptied and the "unread_count" key is reset, even if some cancels
        // failed.
        prefs.edit()
            .putStringSet(CHAT_NOTIFICATION_IDS, emptySet())
            .putInt("unread_count", 0)
            .apply()
    }

    // Non-negative id derived from the string's hash code.
    private fun safeId(value: String): Int {
        val hash = value.hashCode()
        // In Kotlin, abs(Int.MIN_VALUE) stays negative, so that single hash maps to 0; for
        // example, a hash of -5 becomes 5.
        return if (hash == Int.MIN_VALUE) 0 else kotlin.math.abs(hash)
    }
}
