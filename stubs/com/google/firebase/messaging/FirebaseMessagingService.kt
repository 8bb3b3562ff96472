/*
 * Stand-in for Firebase Messaging's service (see FirebaseMessaging.kt). As the push host delivers
 * them, an intent with action com.google.firebase.MESSAGING_EVENT becomes a RemoteMessage built from
 * its extras, and one with action com.google.firebase.messaging.NEW_TOKEN and extra "token" becomes
 * the new token.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.google.firebase.MESSAGING_EVENT" -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            "com.google.firebase.messaging.NEW_TOKEN" -> intent.getStringExtra("token")?.let { token ->
                FirebaseMessaging.replaceToken(this, token)
                onNewToken(token)
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
