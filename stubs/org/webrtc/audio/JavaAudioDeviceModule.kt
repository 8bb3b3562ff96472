/*
 * Stand-in for the WebRTC engine's Java audio module (see org/webrtc/WebRtc.kt): the builder the
 * app calls, holding its settings. No audio device is opened.
 */
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    class Builder {
        fun setUseHardwareAcousticEchoCanceler(enabled: Boolean) = this
        fun setUseHardwareNoiseSuppressor(enabled: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        fun builder(context: Context) = Builder()
    }
}
