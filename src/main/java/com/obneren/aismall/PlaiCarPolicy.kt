/*
 * Holds pure yes-or-no rules for the car Bluetooth feature, all computed from plain values:
 * whether a device matches, whether a trip may be recorded, and whether to launch.
 */
package com.obneren.aismall

import android.os.Build

object PlaiCarPolicy {
    fun matches(enabled: Boolean, selected: String?, device: String?): Boolean =
        enabled && !selected.isNullOrBlank() && selected == device

    fun canRecord(enabled: Boolean, connected: Boolean, trip: String?, suppressed: String?): Boolean =
        enabled && connected && !trip.isNullOrBlank() && trip != suppressed

    fun shouldLaunch(locked: Boolean, visible: Boolean, overlay: Boolean, sdk: Int): Boolean =
        !locked && (visible || overlay || sdk < Build.VERSION_CODES.Q)
}
