// Stand-in for the Android support library's big text (type 0) and inbox (type 1) styles.
package u

import android.app.Notification

class j_2(private val type: Int) : B_2() {
    // The big text
    var f: CharSequence? = null

    override val templateName: String
        get() = if (type == 0) "androidx.core.app.NotificationCompat\$BigTextStyle"
        else "androidx.core.app.NotificationCompat\$InboxStyle"

    override fun platformStyle(): Notification.Style =
        if (type == 0) Notification.BigTextStyle().bigText(f) else Notification.InboxStyle()
}
