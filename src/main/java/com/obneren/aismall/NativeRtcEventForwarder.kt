/*
 * Forwards every native RTC event and its payload unchanged to MainActivity.postNativeRtcEvent.
 */
package com.obneren.aismall

import org.json.JSONObject

internal class NativeRtcEventForwarder(private val activity: MainActivity) : NativeRtcClient.Listener {
    override fun onNativeRtcEvent(event: String, payload: JSONObject) {
        activity.postNativeRtcEvent(event, payload)
    }
}
