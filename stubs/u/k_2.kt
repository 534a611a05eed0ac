// Stand-in for the Android support library's NotificationCompat.Builder: the fields that
// PushNotifier sets, built into a platform Notification.
package u

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.LocusId
import android.graphics.Bitmap

class k_2(private val context: Context, private val channelId: String) {
    // Holds the small icon, the time and the flags
    val z = Notification()
    // Colour
    var s = Notification.COLOR_DEFAULT
    // Content intent
    var g: PendingIntent? = null
    // Shows the time
    var k = true
    // Visibility
    var t = Notification.VISIBILITY_PRIVATE
    // Title, text and sub text
    var e: CharSequence? = null
    var f: CharSequence? = null
    var m: CharSequence? = null
    // Category, shortcut id and locus id
    var q: String? = null
    var w: String? = null
    var x: v.c_2? = null
    // Public version
    var u: Notification? = null
    // Actions
    val b = ArrayList<Notification.Action>()
    private var largeIcon: Bitmap? = null
    private var style: B_2? = null

    fun c(flag: Int, on: Boolean) {
        z.flags = if (on) z.flags or flag else z.flags and flag.inv()
    }

    fun d(bitmap: Bitmap?) {
        largeIcon = bitmap
    }

    fun e(style: B_2) {
        this.style = style
    }

    fun a(): Notification {
        val builder = Notification.Builder(context, channelId)
            .setSmallIcon(z.icon)
            .setWhen(z.`when`)
            .setShowWhen(k)
            .setColor(s)
            .setContentIntent(g)
            .setVisibility(t)
            .setContentTitle(e)
            .setContentText(f)
            .setSubText(m)
            .setCategory(q)
            .setShortcutId(w)
            .setLocusId(x?.let { LocusId(it.id) })
            .setPublicVersion(u)
            .setLargeIcon(largeIcon)
        b.forEach { builder.addAction(it) }
        style?.platformStyle()?.let { builder.setStyle(it) }
        return builder.build().apply {
            flags = flags or z.flags
            style?.templateName?.let { extras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", it) }
        }
    }

    companion object {
        // Caps a text at 5120 characters.
        fun b(text: CharSequence?): CharSequence? =
            if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}
