/*
 * Turns taps on a pushed notification's actions into queued work and an updated shade. Each action
 * is first recorded through PushNotifier.enqueuePending. A reply then redraws the conversation
 * with the typed text, while mark-read removes the notification. Intents without a push_tag extra
 * are ignored.
 */
package uz.alochi.alochi_app.push

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.push.PushNotifier

import org.json.JSONObject

// Handles the reply and mark-read actions of PushNotifier's notifications.
class PushActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val tag = intent.getStringExtra("push_tag") ?: return
        when (intent.action) {
            "uz.alochi.alochi_app.push.REPLY" -> {
                // A missing RemoteInput result becomes an empty string, and that empty text is
                // still queued.
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_TEXT_REPLY)?.toString().orEmpty()
                PushNotifier.enqueuePending(
                    context,
                    JSONObject()
                        .put("type", "reply")
                        .put("conversation_id", intent.getStringExtra("push_conversation_id"))
                        .put("text", text)
                )
                // The tests show the text added without alerting again, and a dismissed
                // conversation is not brought back.
                PushNotifier.shared.refreshNotification(context, tag, text, true)
            }
            "uz.alochi.alochi_app.push.MARK_READ" -> {
                PushNotifier.enqueuePending(
                    context,
                    JSONObject()
                        .put("type", "mark_read")
                        .put("notification_id", intent.getStringExtra("push_notification_id"))
                )
                // The tag holds the conversation or the plain notification.
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Both ids are cancelled because the tag alone does not say which id the
                // notification was posted under.
                notificationManager.cancel(tag, 10769)
                notificationManager.cancel(tag, 10770)
            }
        }
    }

    companion object {
        // The key under which the reply action's text input returns what was typed.
        const val KEY_TEXT_REPLY = "key_text_reply"
    }
}
