/*
 * Registers the app's notification channels with the system, one per Channel value, each at
 * default importance and named from a string resource.
 */
package app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannels {
    // Creates one notification channel per Channel, named by the string "channel_<id>".
    fun create(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (channel in Channel.values()) {
            // For MESSAGES the key is "channel_messages"; getIdentifier gives 0 for a missing
            // resource, and getString then throws.
            val name = AppStrings.get(context, "channel_" + channel.id)
            notificationManager.createNotificationChannel(
                NotificationChannel(channel.id, name, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
