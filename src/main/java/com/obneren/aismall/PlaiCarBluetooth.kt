/*
 * Keeps the car Bluetooth switches in the garlarix_car_bluetooth preferences and reacts when a car
 * connects. connected records the connection first. When launch is set, it asks PlaiCarPolicy
 * whether to start MainActivity directly, based on the lock state, whether the shop is in the
 * foreground, overlay permission and SDK level. If the policy refuses, a high-importance notice
 * opens the app on tap. disconnect clears the flag and that notice, which share NOTICE_ID.
 */
package com.obneren.aismall

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * The car Bluetooth feature's saved state (enabled, connected, the saved device address) and what
 * a car connection does: open the app where PlaiCarPolicy allows, else post the car notice.
 */
object PlaiCarBluetooth {
    private const val CHANNEL = "plai_car_bluetooth"
    private const val NOTICE_ID = 6600

    /**
     * BLUETOOTH_CONNECT exists only from Android 12 (S), so on earlier versions the permission
     * counts as held.
     */
    fun permission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    fun prefs(context: Context) = context.getSharedPreferences("garlarix_car_bluetooth", Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

    /**
     * The device is not read; only launch changes what happens after the connected flag is saved.
     */
    fun connected(context: Context, @Suppress("UNUSED_PARAMETER") device: BluetoothDevice, launch: Boolean) {
        prefs(context).edit().putBoolean("connected", true).apply()
        if (!launch) return
        val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing KeyguardManager counts as unlocked.
        val locked = context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
        // The app counts as visible while MainActivity is resumed.
        val visible = context.getSharedPreferences("aismall_push", Context.MODE_PRIVATE).getBoolean("chat_foreground", false)
        if (PlaiCarPolicy.shouldLaunch(locked, visible, Settings.canDrawOverlays(context), Build.VERSION.SDK_INT)) {
            context.startActivity(open)
            return
        }
        // Channels exist from Android 8 (O), and creating the same channel again on each
        // connection does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "차량 연결", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // On Android 13 and up without POST_NOTIFICATIONS nothing is posted, though the connected
        // flag is already saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // A tap opens MainActivity through an immutable PendingIntent with NOTICE_ID as its
        // request code; UPDATE_CURRENT refreshes an existing one, and auto-cancel removes the
        // notice on tap.
        val notice = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("차량과 연결되었습니다")
            .setContentText("눌러서 AISMALL을 여세요.")
            .setContentIntent(PendingIntent.getActivity(context, NOTICE_ID, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        // Uses the same id as clearNotice, so a newer notice replaces the old one.
        NotificationManagerCompat.from(context).notify(NOTICE_ID, notice)
    }

    fun disconnect(context: Context) {
        prefs(context).edit().putBoolean("connected", false).apply()
        clearNotice(context)
    }

    fun clearNotice(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTICE_ID)
    }
}
