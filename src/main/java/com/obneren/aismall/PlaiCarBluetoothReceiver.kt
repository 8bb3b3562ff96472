/*
 * Reacts to Bluetooth connection broadcasts, but only for the single device the user selected.
 * After the permission check, it reads the device from the intent and asks PlaiCarPolicy.matches
 * whether the feature is on and the address equals the stored "device" preference. A2DP and
 * headset changes count only when the new state is connected.
 */
package com.obneren.aismall

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PlaiCarBluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!PlaiCarBluetooth.permission(context)) return
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        val prefs = PlaiCarBluetooth.prefs(context)
        if (!PlaiCarPolicy.matches(PlaiCarBluetooth.enabled(context), prefs.getString("device", ""), device.address)) return
        when (intent.action) {
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                // A missing EXTRA_STATE falls back to -1, which never equals STATE_CONNECTED, so
                // such broadcasts are ignored.
                if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
                    PlaiCarBluetooth.connected(context, device, true)
                }
            }
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
                    PlaiCarBluetooth.connected(context, device, true)
                }
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> PlaiCarBluetooth.connected(context, device, true)
            // ACL events carry no state extra, so any link to the matching device counts as
            // connected, and any drop counts as disconnected.
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> PlaiCarBluetooth.disconnect(context)
        }
    }
}
