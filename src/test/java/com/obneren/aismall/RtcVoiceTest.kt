package com.obneren.aismall

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class RtcVoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun page(activity: MainActivity) = WebPage(activity.webView(), "GARLARIXNative", "https://app.example")

    private fun WebPage.rtc(event: String) = replies.map(::JSONObject)
        .filter { it.optString("type") == "rtc" && it.getString("event") == event }
        .map { it.getJSONObject("payload") }

    private fun WebPage.states() = rtc("state").map { it.getString("state") }

    private fun WebPage.voice() = replies.map(::JSONObject).filter { it.optString("type") == "voice" }.map { it.toString() }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun ice(candidate: JSONObject) = JSONObject().put("command", "rtc-ice")
        .put("sdpMid", candidate.getString("sdpMid"))
        .put("sdpMLineIndex", candidate.getInt("sdpMLineIndex"))
        .put("candidate", candidate.getString("candidate")).toString()

    @Test
    fun callOfferAnswerAndIceConnectBothSides() {
        val caller = page(launch())
        caller.send("""{"command":"rtc-offer","callId":"c1","iceServers":[{"urls":"stun:stun.example:3478"}]}""")
        assertTrue(app.getSharedPreferences("aismall_push", Context.MODE_PRIVATE).getBoolean("call_active", false))
        assertTrue(caller.states().containsAll(listOf("ice-config:1:turn:false:policy:all", "signaling:HAVE_LOCAL_OFFER")))
        val offer = caller.rtc("offer").single()
        assertEquals("c1", offer.getString("callId"))
        assertTrue(offer.getString("sdp").contains("a=msid:AISMALLstream0 AISMALLaudio0"))

        val callee = page(launch())
        callee.send(JSONObject().put("command", "rtc-accept").put("callId", "c1").put("type", "offer")
            .put("sdp", offer.getString("sdp")).toString())
        val answer = callee.rtc("answer").single()
        assertTrue(callee.states().contains("remote-audio-track"))

        caller.send(ice(callee.rtc("ice").single()))
        assertTrue(caller.states().contains("ice-queued:1"))
        caller.send(JSONObject().put("command", "rtc-answer").put("type", "answer").put("sdp", answer.getString("sdp")).toString())
        callee.send(ice(caller.rtc("ice").single()))

        assertTrue(caller.states().containsAll(listOf("answer-set", "ice-flushed:1", "remote-audio-track", "ice:CONNECTED")))
        assertTrue(callee.states().contains("ice:CONNECTED"))

        caller.send("""{"command":"rtc-audio","enabled":false}""")
        assertEquals("audio-enabled:false", caller.states().last())
        caller.send("""{"command":"rtc-reset"}""")
        assertTrue(caller.states().contains("signaling:CLOSED"))
        assertFalse(app.getSharedPreferences("aismall_push", Context.MODE_PRIVATE).getBoolean("call_active", true))
    }

    @Test
    fun iceServerParsingBranches() {
        val page = page(launch())
        page.send("""{"command":"rtc-offer","callId":"a","iceServers":"not json"}""")
        assertEquals("ice-config-parse", page.rtc("error").single().getString("code"))
        assertEquals("ice-config:1:turn:false:policy:all", page.states().first { it.startsWith("ice-config:") })

        page.replies.clear()
        page.send("""{"command":"rtc-offer","callId":"b","iceServers":[{"urls":["TURN:t.example"," "],"username":"u","credential":"p"},"x",{"urls":" "},{"urls":"stun:s.example"}]}""")
        assertTrue(page.rtc("error").isEmpty())
        assertEquals("ice-config:2:turn:true:policy:all", page.states().first { it.startsWith("ice-config:") })

        page.replies.clear()
        page.send("""{"command":"rtc-offer","callId":"c","iceServers":[]}""")
        assertEquals("ice-config:1:turn:false:policy:all", page.states().first { it.startsWith("ice-config:") })

        page.replies.clear()
        page.send("""{"command":"rtc-offer","callId":"d"}""")
        assertTrue(page.rtc("error").isEmpty())
        assertEquals("ice-config:1:turn:false:policy:all", page.states().first { it.startsWith("ice-config:") })
    }

    @Test
    fun sdpTypeParsing() {
        val caller = page(launch())
        caller.send("""{"command":"rtc-offer","callId":"c1"}""")
        val offer = caller.rtc("offer").single().getString("sdp")
        val callee = page(launch())
        callee.send(JSONObject().put("command", "rtc-accept").put("callId", "c1").put("type", "").put("sdp", offer).toString())
        val answer = callee.rtc("answer").single()
        assertEquals("answer", answer.getString("type"))

        caller.send(JSONObject().put("command", "rtc-answer").put("type", "bogus").put("sdp", answer.getString("sdp")).toString())
        assertEquals("set-remote-answer", caller.rtc("error").last().getString("code"))
        caller.send(JSONObject().put("command", "rtc-answer").put("type", "ANSWER").put("sdp", answer.getString("sdp")).toString())
        assertTrue(caller.states().contains("answer-set"))
    }

    @Test
    fun speechInputAsksPermissionListensAndEndsWithTheTranscript() {
        val activity = launch()
        val page = page(activity)
        page.send("""{"command":"voice-start"}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.answerPermissions(granted = true)

        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("ko-KR", recognizer.lastRecognizerIntent.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnReadyForSpeech(Bundle())
        NativeVoiceRecognitionListener(activity.nativeVoiceGeneration, activity, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .onBeginningOfSpeech()
        recognizer.triggerOnPartialResults(results("안녕"))
        recognizer.triggerOnEndOfSpeech()
        recognizer.triggerOnResults(results("안녕하세요"))
        val first = recognizer.lastRecognizerIntent
        advance(500)
        assertNotSame(first, recognizer.lastRecognizerIntent)
        recognizer.triggerOnPartialResults(results("반가워요"))
        recognizer.triggerOnResults(results("반가워요"))
        advance(3_000)

        assertEquals(listOf(
            """{"type":"voice","status":"ready"}""",
            """{"type":"voice","status":"speech-started"}""",
            """{"type":"voice","partial":"안녕"}""",
            """{"type":"voice","status":"processing"}""",
            """{"type":"voice","partial":"안녕하세요"}""",
            """{"type":"voice","status":"waiting-for-more"}""",
            """{"type":"voice","partial":"안녕하세요 반가워요"}""",
            """{"type":"voice","partial":"안녕하세요 반가워요"}""",
            """{"type":"voice","status":"waiting-for-more"}""",
            """{"type":"voice","end":"안녕하세요 반가워요"}"""
        ), page.voice())
    }

    @Test
    fun busyRecognizerRetriesTwiceStopAndStaleCallbacks() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val page = page(launch())
        page.send("""{"command":"voice-start"}""")
        val busy = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        busy.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        busy.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        assertTrue(page.voice().isEmpty())
        busy.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        assertEquals(listOf("""{"type":"voice","status":"error"}""", """{"type":"voice","end":""}"""), page.voice())

        page.replies.clear()
        page.send("""{"command":"voice-start"}""")
        val older = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        older.triggerOnResults(results("하나"))
        page.send("""{"command":"voice-start"}""")
        older.triggerOnResults(results("둘"))
        page.send("""{"command":"voice-stop"}""")
        assertEquals(listOf(
            """{"type":"voice","partial":"하나"}""",
            """{"type":"voice","status":"waiting-for-more"}""",
            """{"type":"voice","end":""}"""
        ), page.voice())
    }

    @Test
    fun transcriptMerging() {
        val activity = launch()
        assertEquals("하나", activity.mergeNativeVoiceSegment("  하나 "))
        assertEquals("하나", activity.mergeNativeVoiceSegment(" "))
        assertEquals("하나 둘", activity.mergeNativeVoiceSegment("둘"))
    }
}
