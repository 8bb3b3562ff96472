/*
 * Builds the incoming-call screen as plain views in code and hosts it in a lock-screen activity.
 * The activity passes its own launch intent and finish as the done callback, while the overlay
 * service passes its intent and a callback that removes its window. The view reads room, caller
 * name, call mode and URL from the intent extras. Each button cancels the call notification for
 * the room, then runs its own action, then done, so the host closes after either choice.
 */
package com.obneren.aismall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The incoming-call popup, shown over the lock screen (see the manifest) when the overlay service
 * could not start, and by the call notification.
 */
class IncomingCallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(incomingCallView(this, intent) { finish() })
    }
}

/**
 * One call view for the popup activity and the overlay service: caller, call mode, 수락 and 거절.
 * 수락 opens the call page in MainActivity; both cancel the call notification, then run done.
 */
internal fun incomingCallView(context: Context, call: Intent, done: () -> Unit): View {
    // An absent room extra becomes an empty string, and that empty id is still what cancelCall
    // receives.
    val roomId = call.getStringExtra("extra_room_id").orEmpty()
    val density = context.resources.displayMetrics.density
    // Converts dp to pixels, truncating toward zero; at density 2.75, dp(56) gives 154.
    fun dp(value: Int) = (value * density).toInt()
    fun text(value: String, size: Float, bold: Boolean) = TextView(context).apply {
        text = value; textSize = size; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    fun button(label: String, color: Int, click: () -> Unit) = Button(context).apply {
        text = label; textSize = 18f; setTextColor(Color.WHITE)
        background = GradientDrawable().apply { setColor(color); cornerRadius = dp(28).toFloat() }
        setOnClickListener {
            // The order matters: the notification is cancelled before the button's action, and
            // done runs last, after 수락 has already started MainActivity.
            NotificationHelper.cancelCall(context, roomId)
            click()
            done()
        }
    }
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(24), dp(48), dp(24), dp(48))
        setBackgroundColor(Color.rgb(17, 24, 39))
        // A missing or blank caller name shows AISMALL instead.
        addView(text(call.getStringExtra("extra_caller_name").orEmpty().ifBlank { "AISMALL" }, 28f, true))
        // Any mode other than exactly video, including none at all, is shown as a voice call.
        addView(text(if (call.getStringExtra("extra_call_mode") == "video") "영상 통화" else "음성 통화", 17f, false),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8); bottomMargin = dp(40) })
        addView(LinearLayout(context).apply {
            // Both buttons have width 0 and weight 1, so they split the row equally; 거절 has an
            // empty action, so it only cancels the notification and closes.
            addView(button("거절", Color.rgb(198, 40, 40)) {}, LinearLayout.LayoutParams(0, dp(56), 1f))
            addView(button("수락", Color.rgb(27, 125, 58)) {
                // NEW_TASK is needed because the context can be the overlay service. CLEAR_TOP
                // with SINGLE_TOP hands the URL to a running MainActivity through onNewIntent
                // rather than stacking a new one, and normalizeAppUrl turns a missing URL into the
                // start page.
                context.startActivity(Intent(context, MainActivity::class.java)
                    .putExtra("extra_url", MainActivity.normalizeAppUrl(call.getStringExtra("extra_url")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }, LinearLayout.LayoutParams(0, dp(56), 1f).apply { leftMargin = dp(16) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
}
