// Stand-in for the Android support library's NotificationCompat.Action.Builder, building a
// platform Notification.Action.
package u

import android.app.Notification
import android.app.PendingIntent
import android.graphics.drawable.Icon
import android.os.Bundle

class f_2(private val title: CharSequence, private val intent: PendingIntent) {
    // Allows generated replies
    var d = true
    // Remote inputs
    var f: ArrayList<I_2>? = null
    // Semantic action
    var g = Notification.Action.SEMANTIC_ACTION_NONE
    // Shows a user interface
    var h = true
    // Authentication required
    var i = false

    fun a(): Notification.Action = Notification.Action.Builder(null as Icon?, title, intent)
        .setAllowGeneratedReplies(d)
        .setSemanticAction(g)
        .setAuthenticationRequired(i)
        .addExtras(Bundle().apply { putBoolean("android.support.action.showsUserInterface", h) })
        .apply { f?.forEach { addRemoteInput(it.toPlatform()) } }
        .build()
}
