// Stand-in for the Android support library's MessagingStyle and its Message (v_2), as the platform
// MessagingStyle.
package u

import android.app.Notification
import android.app.Person
import android.os.Bundle

class v_2(val text: CharSequence, val timestamp: Long, val person: G_2?)

class w_2() : B_2() {
    private var self: G_2? = null
    // The messages, oldest first
    val e = ArrayList<v_2>()

    constructor(self: G_2) : this() {
        this.self = self
    }

    override val templateName = "androidx.core.app.NotificationCompat\$MessagingStyle"

    override fun platformStyle(): Notification.Style =
        Notification.MessagingStyle(self!!.toPlatform()).also { style ->
            for (message in e) {
                style.addMessage(Notification.MessagingStyle.Message(message.text, message.timestamp, message.person?.toPlatform()))
            }
        }

    // Restores self and the messages from the extras that the platform style wrote.
    @Suppress("DEPRECATION")
    override fun d(extras: Bundle) {
        self = extras.getParcelable<Person>(Notification.EXTRA_MESSAGING_PERSON)?.let(G_2::fromPlatform)
        for (item in extras.getParcelableArray(Notification.EXTRA_MESSAGES).orEmpty()) {
            val message = item as Bundle
            val text = message.getCharSequence("text") ?: continue
            val sender = message.getParcelable<Person>("sender_person")?.let(G_2::fromPlatform)
            e.add(v_2(text, message.getLong("time"), sender))
        }
    }
}
