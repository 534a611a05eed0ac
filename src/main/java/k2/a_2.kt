package k2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import app.push.Channel

object a_2 {
    // Creates one notification channel per Channel, named by the string "channel_<id>".
    fun q(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (channel in Channel.values()) {
            val name = A2.a_2.v(context, "channel_" + channel.id)
            notificationManager.createNotificationChannel(
                NotificationChannel(channel.id, name, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
