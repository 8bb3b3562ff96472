/*
 * Stand-in for Firebase Messaging's RemoteMessage (see FirebaseMessaging.kt): data holds the
 * string extras of the push host's intent, notification the gcm.notification title and body.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {
    val data: Map<String, String> =
        extras.keySet().mapNotNull { key -> (extras.get(key) as? String)?.let { key to it } }.toMap()

    val notification: Notification? = run {
        val title = extras.getString("gcm.notification.title")
        val body = extras.getString("gcm.notification.body")
        if (title == null && body == null) null else Notification(title, body)
    }

    class Notification(val title: String?, val body: String?)
}
