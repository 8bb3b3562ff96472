/*
 * Runs one audio-only WebRTC call at a time on Android and reports its progress to a Listener as
 * named events, each carrying a JSON payload stamped with the current callId. A caller starts a
 * call with createOffer or answers one with acceptOffer. Each of these resets the previous call,
 * builds a connection from optional ICE server JSON, attaches one local microphone track, then
 * chains the asynchronous SDP steps and emits "offer" or "answer". The remote answer comes in
 * through setAnswer and remote candidates through addIce, which holds them in a queue until a
 * remote description is in place. Failures reported by WebRTC callbacks become "error" events with
 * a code, and progress becomes "state" events.
 */
package com.obneren.aismall

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Holds the state of a single call in mutable fields. Each new createOffer or acceptOffer clears
 * that state through reset, but the factory is kept across calls.
 */
class NativeRtcClient(
    private val context: Context,
    private val listener: Listener
) {
    /**
     * Receives the event names "offer", "answer", "ice", "state" and "error". Every payload is
     * built by basePayload, so each one has a "callId" key.
     */
    interface Listener {
        fun onNativeRtcEvent(event: String, payload: JSONObject)
    }

    /**
     * ensureFactory rebuilds the factory unless this flag is set and factory is non-null.
     */
    private var initialized = false
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    /**
     * Holds the mute choice even when no track exists yet. addLocalAudioTrack applies it to the
     * next track, and reset sets it back to true.
     */
    private var localAudioEnabled: Boolean = true
    private var activeCallId: String = ""
    private var audioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var remoteDescriptionSet: Boolean = false
    /**
     * This list is also the lock object that addIce, acceptOffer and setAnswer use to guard
     * remoteDescriptionSet and the queue.
     */
    private val pendingIceCandidates = mutableListOf<IceCandidate>()
    /**
     * Tracks are matched by id, so a track reported by both onAddStream and onAddTrack appears
     * here only once.
     */
    private val remoteAudioTracks = mutableListOf<AudioTrack>()

    /**
     * If createPeerConnection returns null, it has already emitted "create-peer", and this method
     * stops without emitting anything more. The "offer" event is sent only after
     * setLocalDescription succeeds, so the SDP the listener receives is the one the connection
     * actually uses.
     */
    fun createOffer(callId: String, iceServersJson: String = "") {
        reset()
        activeCallId = callId

        val connection = createPeerConnection(iceServersJson) ?: return
        addLocalAudioTrack(connection)

        connection.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                if (desc == null) {
                    emitError("empty-offer")
                    return
                }

                connection.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        emitSdp("offer", desc)
                    }

                    override fun onSetFailure(error: String?) {
                        emitError("set-offer", error)
                    }
                }, desc)
            }

            override fun onCreateFailure(error: String?) {
                emitError("create-offer", error)
            }
        }, offerConstraints())
    }

    /**
     * An offerType that is not recognised is still treated as OFFER by parseSdpType. For example,
     * "Offer", "" and "foo" all produce an offer description.
     */
    fun acceptOffer(callId: String, offerType: String, offerSdp: String, iceServersJson: String = "") {
        reset()
        activeCallId = callId

        val connection = createPeerConnection(iceServersJson) ?: return
        addLocalAudioTrack(connection)

        val remoteOffer = SessionDescription(parseSdpType(offerType), offerSdp)
        connection.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // The flag must be set before flushing, because flushPendingIceCandidates returns
                // early while it is false. Both happen under the queue's lock that addIce takes.
                synchronized(pendingIceCandidates) {
                    remoteDescriptionSet = true
                    flushPendingIceCandidates()
                }
                // The answer is created only inside the remote description's success callback,
                // because WebRTC can answer only after the remote offer has been applied.
                connection.createAnswer(object : SimpleSdpObserver() {
                    override fun onCreateSuccess(desc: SessionDescription?) {
                        if (desc == null) {
                            emitError("empty-answer")
                            return
                        }

                        connection.setLocalDescription(object : SimpleSdpObserver() {
                            override fun onSetSuccess() {
                                emitSdp("answer", desc)
                            }

                            override fun onSetFailure(error: String?) {
                                emitError("set-answer", error)
                            }
                        }, desc)
                    }

                    override fun onCreateFailure(error: String?) {
                        emitError("create-answer", error)
                    }
                }, offerConstraints())
            }

            override fun onSetFailure(error: String?) {
                emitError("set-remote-offer", error)
            }
        }, remoteOffer)
    }

    /**
     * Reuses the connection from createOffer without calling reset, so activeCallId and any queued
     * candidates carry over. If no connection exists, it emits "no-peer-for-answer" and changes
     * nothing.
     */
    fun setAnswer(answerType: String, answerSdp: String) {
        val connection = peerConnection
        if (connection == null) {
            emitError("no-peer-for-answer")
            return
        }

        val description = SessionDescription(parseSdpType(answerType), answerSdp)
        connection.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                synchronized(pendingIceCandidates) {
                    remoteDescriptionSet = true
                    flushPendingIceCandidates()
                }
                // This state is emitted after the flush, so the listener sees "ice-flushed:n"
                // (when n > 0) before "answer-set".
                emitState("answer-set")
            }

            override fun onSetFailure(error: String?) {
                emitError("set-remote-answer", error)
            }
        }, description)
    }

    /**
     * The connection is read before the lock is taken. Candidates queued while no connection
     * exists are cleared by the reset at the start of the next createOffer or acceptOffer.
     */
    fun addIce(sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
        val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        val connection = peerConnection
        // Candidates are queued until the remote description has been applied. The lock keeps a
        // candidate from being queued after the flush that follows the remote description.
        synchronized(pendingIceCandidates) {
            if (connection == null || !remoteDescriptionSet) {
                pendingIceCandidates += iceCandidate
                // The event reports the queue length after adding. For example, the third queued
                // candidate emits "ice-queued:3".
                emitState("ice-queued:${pendingIceCandidates.size}")
                return
            }

            connection.addIceCandidate(iceCandidate)
        }
    }

    /**
     * Returns false when no local track exists yet, but the choice is still stored. For example,
     * calling setAudioEnabled(false) before createOffer makes the next track start muted, and no
     * state event is emitted.
     */
    fun setAudioEnabled(enabled: Boolean): Boolean {
        localAudioEnabled = enabled
        val track = audioTrack ?: return false
        track.setEnabled(enabled)
        emitState("audio-enabled:$enabled")
        return true
    }

    /**
     * Order runs from user to used: the connection is closed and disposed before the track it
     * sends, and the track is disposed before its source. The factory is kept and reused by the
     * next call. Mute state returns to enabled, and callId becomes empty.
     */
    fun reset() {
        // Each disposal is wrapped on its own, so a failure in one step does not stop the fields
        // after it from being cleared.
        try {
            peerConnection?.close()
            peerConnection?.dispose()
        } catch (_: Exception) {
        }

        peerConnection = null

        try {
            audioTrack?.dispose()
        } catch (_: Exception) {
        }

        audioTrack = null
        remoteAudioTracks.clear()

        try {
            audioSource?.dispose()
        } catch (_: Exception) {
        }

        audioSource = null
        pendingIceCandidates.clear()
        remoteDescriptionSet = false
        activeCallId = ""
        localAudioEnabled = true
    }

    private fun createPeerConnection(iceServersJson: String = ""): PeerConnection? {
        ensureFactory()

        // Fall back to a public STUN server when no ICE servers were supplied.
        val iceServers = parseIceServers(iceServersJson).ifEmpty {
            listOf(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                    .createIceServer()
            )
        }
        // hasTurn is used only in the state event below. For example, one TURN server plus one
        // STUN server gives "ice-config:2:turn:true:policy:all".
        val hasTurn = iceServers.any { server ->
            server.urls.any { url ->
                url.startsWith("turn:", ignoreCase = true) || url.startsWith("turns:", ignoreCase = true)
            }
        }

        // Unified Plan matches the addTrack/onAddTrack API used here. ALL allows host, reflexive
        // and relay candidates, and continual gathering keeps producing candidates after the first
        // round.
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        emitState("ice-config:${iceServers.size}:turn:$hasTurn:policy:all")

        peerConnection = factory?.createPeerConnection(
            config,
            object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState?) {
                    emitState("signaling:${state?.name ?: ""}")
                }

                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                    emitState("ice:${state?.name ?: ""}")
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) {
                }

                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                    emitState("gathering:${state?.name ?: ""}")
                }

                // A null candidate is ignored. A null sdpMid is written as JSON null rather than
                // left out, so the key is always present.
                override fun onIceCandidate(candidate: IceCandidate?) {
                    if (candidate == null) return
                    listener.onNativeRtcEvent(
                        "ice",
                        basePayload()
                            .put("sdpMid", candidate.sdpMid ?: JSONObject.NULL)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex)
                            .put("candidate", candidate.sdp)
                    )
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
                }

                // Stream and track callbacks both pass audio to enableRemoteAudioTrack, whose id
                // check keeps a track reported twice from being listed twice.
                override fun onAddStream(stream: MediaStream?) {
                    stream?.audioTracks?.forEach { track ->
                        enableRemoteAudioTrack(track)
                    }
                    emitState("remote-stream")
                }

                override fun onRemoveStream(stream: MediaStream?) {
                }

                override fun onDataChannel(channel: DataChannel?) {
                }

                override fun onRenegotiationNeeded() {
                    emitState("renegotiation-needed")
                }

                override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                    val track = receiver?.track()
                    if (track is AudioTrack) {
                        enableRemoteAudioTrack(track)
                        emitState("remote-audio-track")
                    } else {
                        emitState("remote-track")
                    }
                }
            }
        )

        // A null result from the factory reaches the caller as null, after the "create-peer"
        // error.
        if (peerConnection == null) {
            emitError("create-peer")
        }
        return peerConnection
    }

    /**
     * An empty string, as when the page sends no ICE servers, is read as an empty list.
     * Any other JSON that fails to parse emits ice-config-parse and yields an empty list, which
     * createPeerConnection then replaces with the STUN fallback. Entries that are not objects, or
     * have no non-blank URL, are skipped. "urls" may be an array or a single value.
     */
    private fun parseIceServers(raw: String): List<PeerConnection.IceServer> {
        return try {
            // A blank string becomes "[]". Any other text that is not a JSON array throws and is
            // handled by the catch.
            val array = JSONArray(raw.ifBlank { "[]" })
            val servers = mutableListOf<PeerConnection.IceServer>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val urlsRaw = item.opt("urls") ?: continue
                // For example, {"urls":"stun:a"} gives ["stun:a"], and {"urls":["turn:x"," "]}
                // gives ["turn:x"] because blank entries are dropped.
                val urls = when (urlsRaw) {
                    is JSONArray -> buildList {
                        for (urlIndex in 0 until urlsRaw.length()) {
                            val url = urlsRaw.optString(urlIndex).trim()
                            if (url.isNotBlank()) add(url)
                        }
                    }
                    else -> listOf(urlsRaw.toString().trim()).filter { it.isNotBlank() }
                }
                if (urls.isEmpty()) continue

                val username = item.optString("username", "")
                val credential = item.optString("credential", "")
                // Credentials are set only when at least one of username or credential is
                // non-blank. Otherwise the server is built with its URLs alone.
                val serverBuilder = if (username.isBlank() && credential.isBlank()) {
                    PeerConnection.IceServer.builder(urls)
                } else {
                    PeerConnection.IceServer.builder(urls)
                        .setUsername(username)
                        .setPassword(credential)
                }
                servers += serverBuilder.createIceServer()
            }
            servers
        } catch (error: Exception) {
            emitError("ice-config-parse", error.message)
            emptyList()
        }
    }

    /**
     * Callers hold the pendingIceCandidates lock. The queue is copied and cleared before the
     * candidates are added, so nothing is added twice. With two candidates queued, this emits
     * "ice-flushed:2". An empty queue emits nothing.
     */
    private fun flushPendingIceCandidates() {
        val connection = peerConnection ?: return
        if (!remoteDescriptionSet || pendingIceCandidates.isEmpty()) return

        val queued = pendingIceCandidates.toList()
        pendingIceCandidates.clear()
        queued.forEach { candidate ->
            connection.addIceCandidate(candidate)
        }
        emitState("ice-flushed:${queued.size}")
    }

    /**
     * Initialization and factory creation run once per client instance, and later calls return
     * early. The audio device module asks for the device's hardware echo canceller and noise
     * suppressor.
     */
    private fun ensureFactory() {
        if (initialized && factory != null) return

        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )

        val audioDeviceModule = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory()

        initialized = true
    }

    /**
     * If creating the source or track fails, an error is emitted and the call goes ahead without
     * local audio. The fields are assigned only once both exist, so reset never sees a track
     * without its source.
     */
    private fun addLocalAudioTrack(connection: PeerConnection) {
        val source = factory?.createAudioSource(MediaConstraints())
        if (source == null) {
            emitError("audio-source")
            return
        }

        val track = factory?.createAudioTrack("AISMALLaudio0", source)
        if (track == null) {
            emitError("audio-track")
            return
        }

        track.setEnabled(localAudioEnabled)
        audioSource = source
        audioTrack = track
        connection.addTrack(track, listOf("AISMALLstream0"))
    }

    /**
     * Enabling and volume are applied every time, even for a track that is already listed. Only
     * the list entry is skipped for duplicates, and any exception from the track is ignored.
     */
    private fun enableRemoteAudioTrack(track: AudioTrack) {
        try {
            track.setEnabled(true)
            track.setVolume(10.0)
            if (remoteAudioTracks.any { it.id() == track.id() }) return
            remoteAudioTracks += track
        } catch (_: Exception) {
        }
    }

    /**
     * Requests receiving audio and not video. Both offers and answers use these constraints.
     */
    private fun offerConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
    }

    /**
     * Matching ignores case, so "ANSWER" gives ANSWER. Every other value, including "offer", gives
     * OFFER.
     */
    private fun parseSdpType(value: String): SessionDescription.Type {
        return when (value.lowercase()) {
            "answer" -> SessionDescription.Type.ANSWER
            "pranswer" -> SessionDescription.Type.PRANSWER
            else -> SessionDescription.Type.OFFER
        }
    }

    /**
     * canonicalForm writes the type as a lowercase word, such as "offer" or "answer", next to the
     * raw SDP.
     */
    internal fun emitSdp(event: String, desc: SessionDescription) {
        listener.onNativeRtcEvent(
            event,
            basePayload()
                .put("type", desc.type.canonicalForm())
                .put("sdp", desc.description)
        )
    }

    private fun emitState(state: String) {
        listener.onNativeRtcEvent(
            "state",
            basePayload().put("state", state)
        )
    }

    /**
     * A null detail is sent as an empty string, so "detail" is always a string.
     */
    internal fun emitError(code: String, detail: String? = null) {
        listener.onNativeRtcEvent(
            "error",
            basePayload()
                .put("code", code)
                .put("detail", detail ?: "")
        )
    }

    /**
     * After reset, callId is the empty string until the next call assigns it.
     */
    private fun basePayload(): JSONObject {
        return JSONObject().put("callId", activeCallId)
    }

    /**
     * A no-op base that lets each anonymous observer override only the callbacks it needs.
     * Callbacks it does not override do nothing.
     */
    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
