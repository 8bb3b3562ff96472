/*
 * Stand-in for Firebase Messaging (com.google.firebase.messaging), members the app calls only.
 * The served client needs Google Play services and Google's push servers, which this host lacks.
 * The token is made once, at random, and kept in this stand-in's own preferences; a token that the
 * push host delivers to FirebaseMessagingService replaces it.
 */
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = prefs(context)
            val saved = prefs.getString(KEY, null)
            if (saved != null) return Tasks.forResult(saved)
            val made = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY, made).apply()
            return Tasks.forResult(made)
        }

    companion object {
        private const val KEY = "token"

        internal fun prefs(context: Context) =
            context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)

        // Like the real client, no context is passed in: the running application is used.
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
        )

        internal fun replaceToken(context: Context, token: String) {
            prefs(context).edit().putString(KEY, token).apply()
        }
    }
}
