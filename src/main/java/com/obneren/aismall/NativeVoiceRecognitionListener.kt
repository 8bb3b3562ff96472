/*
 * Handles Android SpeechRecognizer callbacks for one voice session and relays them to
 * MainActivity, which owns the accumulated transcript, the timers and the retry counter. Each
 * listener carries the generation it was created for. Callbacks whose generation no longer matches
 * activity.nativeVoiceGeneration, or that arrive after a stop request, are dropped so an old
 * recognizer cannot change a newer session. Recognition runs in segments: each final or empty
 * result restarts the recognizer, a scheduled completion timer decides when the user has finished,
 * and new speech cancels that timer.
 */
package com.obneren.aismall

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

internal class NativeVoiceRecognitionListener(
    private val generation: Int,
    private val activity: MainActivity,
    private val recognizer: SpeechRecognizer
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        if (generation != activity.nativeVoiceGeneration || activity.nativeVoiceStopRequested) return
        activity.sendAndroidVoiceStatus("ready")
    }
    override fun onBeginningOfSpeech() {
        if (generation != activity.nativeVoiceGeneration || activity.nativeVoiceStopRequested) return
        // Real speech resets the busy-retry budget and cancels any pending completion, since the
        // user is still talking.
        activity.nativeVoiceRetryCount = 0
        activity.cancelNativeVoiceFinishTimer()
        activity.sendAndroidVoiceStatus("speech-started")
    }
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() {
        if (generation != activity.nativeVoiceGeneration || activity.nativeVoiceStopRequested) return
        activity.sendAndroidVoiceStatus("processing")
    }
    override fun onError(error: Int) {
        if (activity.nativeVoiceStopRequested || generation != activity.nativeVoiceGeneration) return
        when (error) {
            // On silence or no match, if text has already been collected and no completion is
            // pending, start the completion timer, then listen again after 300 ms.
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_NO_MATCH -> {
                if (activity.nativeVoiceTranscript.isNotBlank() && activity.nativeVoiceFinishRunnable == null) {
                    activity.scheduleNativeVoiceCompletion(recognizer)
                }
                activity.restartNativeVoiceSegment(recognizer, generation, delayMillis = 300L)
            }
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                // The post-increment allows two retries: counts 0 and 1 restart after 900 ms, and
                // count 2 ends the session with an error status.
                if (activity.nativeVoiceRetryCount++ < 2) {
                    activity.restartNativeVoiceSegment(recognizer, generation, delayMillis = 900L)
                } else {
                    activity.stopNativeVoiceInput()
                    activity.sendAndroidVoiceStatus("error")
                    activity.notifyAndroidVoiceEnd()
                }
            }
            else -> {
                // Any other error ends the session by stopping input, reporting the error and then
                // signalling the end.
                activity.stopNativeVoiceInput()
                activity.sendAndroidVoiceStatus("error")
                activity.notifyAndroidVoiceEnd()
            }
        }
    }
    override fun onPartialResults(partialResults: Bundle?) {
        if (generation != activity.nativeVoiceGeneration || activity.nativeVoiceStopRequested) return
        // Only the top-ranked hypothesis is used; a null bundle or an empty list yields an empty
        // chunk.
        val chunk = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
            .trim()
        if (chunk.isBlank()) return
        // Partial text means the user is speaking, so the completion timer is cancelled.
        activity.cancelNativeVoiceFinishTimer()
        // Shows the committed transcript plus the live chunk without storing it, e.g. "hello" and
        // "world" give "hello world"; a blank transcript sends just the chunk.
        activity.sendAndroidVoicePartial(
            listOf(activity.nativeVoiceTranscript.trim(), chunk)
                .filter(String::isNotBlank)
                .joinToString(" ")
        )
    }
    override fun onResults(results: Bundle?) {
        if (activity.nativeVoiceStopRequested || generation != activity.nativeVoiceGeneration) return
        val chunk = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
            .trim()

        // An empty final result adds nothing, but it can still start completion for text gathered
        // earlier before listening again.
        if (chunk.isBlank()) {
            if (activity.nativeVoiceTranscript.isNotBlank() && activity.nativeVoiceFinishRunnable == null) {
                activity.scheduleNativeVoiceCompletion(recognizer)
            }
            activity.restartNativeVoiceSegment(recognizer, generation)
            return
        }

        // A final chunk is merged into the stored transcript and shown, and the completion timer
        // is restarted before the next segment begins.
        val mergedTranscript = activity.mergeNativeVoiceSegment(chunk)
        activity.sendAndroidVoicePartial(mergedTranscript)
        activity.sendAndroidVoiceStatus("waiting-for-more")
        activity.scheduleNativeVoiceCompletion(recognizer)
        activity.restartNativeVoiceSegment(recognizer, generation)
    }
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
